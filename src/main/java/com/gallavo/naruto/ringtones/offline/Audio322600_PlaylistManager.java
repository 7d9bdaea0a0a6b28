package com.gallavo.naruto.ringtones.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Очень простое управление загрузкой, автоматической разметкой и сохранением плейлиста.
 * Поддерживаются следующие действия:
 *
 * <ol>
 *     <li>{@link #LOAD}: загрузка плейлиста из файла</li>
 *     <li>{@link #EXPAND}: автоматически заполняет сведения о треках плейлиста</li>
 *     <li>{@link #SAVE}: сохранение плейлиста</li>
 * </ol>
 *
 * Эти действия происходят в фоновом режиме. Состояние отслеживается в {@link #status},
 * и по завершении действия в {@link #onHandleIntent} результат рассылается через трансляцию.
 */
public class Audio322600_PlaylistManager extends IntentService {

    /** Ключ-шаблон для имени файла SharedPreferences. */
    private static final String PREFS_KEY_TEMPLATE = "%s.PlaylistManager";

    /** Ключ для сохранения текущего статуса в SharedPreferences. */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /** Префикс действий, трансляций и настроек. */
    private static final String PACKAGE = "com.gallavo.naruto.ringtones.offline.Audio322600";

    /** Префикс дополнительных значений интентов. */
    private static final String EXTRA_PACKAGE = "com.gallavo.naruto.ringtones.offline";

    /** Максимальный возраст плейлиста по умолчанию (одни сутки). */
    static final long ONE_DAY_IN_MILLISECS = 86400000L;

    /** Текущий плейлист в памяти. */
    private static Playlist currentPlaylist;

    /** Загрузчик файла плейлиста; хранится для возможности прервать его выполнение. */
    private volatile Playlist.PlaylistLoader playlistFile;

    /** Препроцессор заполнения плейлиста трек-информацией. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** Переменные класса для возможности прерывать текущий процесс. */
    private volatile boolean cancelled = false;

    /** Текущий статус обработки. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Имя действия для обработки задачи загрузки. */
    public static final String LOAD = PACKAGE + ".PlaylistManager.action.LOAD";

    /** Имя действия для обработки задачи расширения. */
    public static final String EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";

    /** Имя действия для обработки задачи сохранения. */
    public static final String SAVE = PACKAGE + ".PlaylistManager.action.SAVE";

    /** Имя действия для обработки отмены текущей задачи. */
    public static final String CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";

    /** Транслирует действие при успешной загрузке. */
    public static final String PLAYLIST_LOADED_BROADCAST =
            PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Транслирует действие при ошибке загрузки. */
    public static final String PLAYLIST_NOT_LOADED_BROADCAST =
            PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Транслирует действие при успехе расширения плейлиста. */
    public static final String PLAYLIST_EXPANDED_BROADCAST =
            PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Транслирует действие при успехе сохранения плейлиста. */
    public static final String PLAYLIST_SAVED_BROADCAST =
            PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Транслирует действие, когда произошла ошибка. */
    public static final String ERROR_BROADCAST =
            PACKAGE + ".PlaylistManager.broadcast.ERROR";

    /** доп. значение с именем файла плейлиста. */
    public static final String EXTRA_FILENAME =
            EXTRA_PACKAGE + ".PlaylistManager.extra.FILENAME";

    /** доп. значение с идентификатором плейлиста. */
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";

    /** доп. дополнительное значение, возвращенное как часть сигнала ошибки. */
    public static final String EXTRA_STATUS =
            EXTRA_PACKAGE + ".PlaylistManager.extra.STATUS";

    /** доп. дополнительный для указания ресурса массива файлов. */
    public static final String EXTRA_ASSET_FILES_RES_ID =
            EXTRA_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";

    /** доп. дополнительный для указания массива трек-заголовков. */
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";

    /** доп. дополнительный для указания массива трек-описаний. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** доп. дополнительный для указания типов трек-дорожек. */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** доп. для указания, следует ли сохранить плейлист после его расширения. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** доп. для максимально допустимого возраста плейлиста в миллисекундах. */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Геттер для {@link #currentPlaylist}.
     *
     * @return Получает текущий плейлист в памяти.
     */
    static Playlist getCurrentPlaylist() {
        // The playlist is static, so it is shared across service instances in the process and
        // survives the service being destroyed between intents.
        return currentPlaylist;
    }

    public Audio322600_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio322600_PlaylistManager");
    }

    /**
     * Загружает существующий плейлист из файла.
     *
     * @param filename Имя файла плейлиста.
     * @param maxAgeMillisecs Максимально допустимый возраст плейлиста; при значении не больше нуля не проверяется.
     * @return Объект {@link Playlist} с загруженным плейлистом или {@code null}.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before open, so any time spent opening counts toward the
                // playlist's age.
                long startCheckTime = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // If the loader was cancelled or failed, null is returned and the status stays as
                // the caller left it (LOADING).
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long ageMillisecs = startCheckTime - playlistFile.timestamp;
                    // A maxAgeMillisecs of zero or less turns the age check off. A negative age
                    // means the file's timestamp is later than the check time, and that is also
                    // treated as STALE. For example, with the default of 86400000 and a file
                    // 90000000 ms old, the result is STALE, null is returned, and the caller
                    // broadcasts PLAYLIST_NOT_LOADED with status STALE.
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Читает текущий статус PlaylistManager.
     *
     * @param context Текущий контекст.
     * @return Текущее состояние диспетчера плейлиста.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one in setStatus, or the status read here will always be
        // UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(String.format(
                PREFS_KEY_TEMPLATE, PACKAGE),
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                // valueOf throws IllegalArgumentException for a string that is not a constant
                // name. Only setStatus writes this key, using name(), so stored values stay valid
                // only while the enum constants keep their names.
                status = PlaylistStatus.valueOf(prefs.getString(
                        PREFS_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Сеттер для {@link #currentPlaylist}.
     *
     * @param playlist текущий плейлист в памяти.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Сохраняет плейлист в файл.
     *
     * @param playlist Плейлист, который будет сохранен.
     * @param filename Имя выходного файла.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) &&
                (filename != null) &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // playlistFile is replaced with a loader wrapping the playlist, so CANCEL or onDestroy
            // act on this writer. onDestroy leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);

                // Уведомляем слушателей о сохранении плейлиста.
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                // Ошибка обрабатывается ниже: статус ERROR_SAVING и трансляция ошибки
                e.printStackTrace();
            }
        }

        // This is reached for a null playlist, a null or empty filename, or a failed write.
        status = PlaylistStatus.ERROR_SAVING;
        setStatus(status);
        broadcastError(filename, null);
    }

    /**
     * Устанавливает текущее состояние (из {@link PlaylistStatus}) в {@link #status}
     * и сохраняет его в SharedPreferences.
     *
     * @param newStatus Новый статус.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                String.format(PREFS_KEY_TEMPLATE, PACKAGE),
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so readStatus called from other components sees the
                // new status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Транслирует, что произошла ошибка, вместе с текущим состоянием.
     *
     * @param filename Файл, с которым возникла ошибка.
     * @param playlistID Уникальный ключ-идентификатор плейлиста, с которым возникла ошибка.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status field is sent, so callers must set the error status before calling
        // this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Проверяет, идет ли в настоящее время расширение (expand) плейлиста.
     *
     * @param context Текущий контекст.
     * @return {@code true}, если текущий статус службы равен {@link PlaylistStatus#EXPANDING},
     * или {@code false} в противном случае.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, not the field, so any component with a Context
        // can call them without the service instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Проверяет, загружается ли в настоящее время или расширяется плейлист.
     *
     * @param context Текущий контекст.
     * @return {@code true}, если текущий статус службы равен {@link PlaylistStatus#EXPANDING}
     * или {@link PlaylistStatus#LOADING}, или {@code false} в противном случае.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Проверяет, расширяется ли в настоящее время или сохраняется плейлист.
     *
     * @param context Текущий контекст.
     * @return {@code true}, если текущий статус службы равен {@link PlaylistStatus#EXPANDING}
     * или {@link PlaylistStatus#SAVING}, или {@code false} в противном случае.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Прерываем работающий загрузчик, если плейлист в данный момент не сохраняется.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistFile != null) &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            // The loader is cancelled by setting its state directly. The running operation is
            // expected to notice the change.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the maximum age defaults to one day.
                long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_IN_MILLISECS);
                // A null or empty filename is reported as ERROR_LOADING without trying to load.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // A result is broadcast only if no cancellation came from any source: the
                    // flag, the loader or the expander. Otherwise the outcome is reported as
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled &&
                            ((playlistFile == null) || !playlistFile.isCancelled()) &&
                            ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here tells receivers why nothing was loaded: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed or was
                            // cancelled.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoadedIntent);
                        } else {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers can
                                // fetch it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        }
                    } else {
                        status = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(status);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistID = null;
                if (playlist != null) {
                    playlistID = playlist.id;
                    int files = intent.getIntExtra(
                            EXTRA_ASSET_FILES_RES_ID,
                            0);
                    int titles = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0);
                    int descriptions = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypes = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still makes this true when the extra is set. savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    Playlist expandedPlaylist = null;

                    // The flag is checked only once, before expansion starts. Later cancellation
                    // is seen through the expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        // A missing resource id is 0, which has no array, so the expansion then
                        // ends in ERROR_EXPANDING.
                        if (res != null && files != 0 && titles != 0 && descriptions != 0 && trackTypes != 0) {
                            // Обрабатываем плейлист
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name);
                            if (playlistExpander != null) {
                                String[] filesArray = res.getStringArray(files);
                                String[] titlesArray = res.getStringArray(titles);
                                String[] descriptionsArray = res.getStringArray(descriptions);
                                String[] trackTypesArray = res.getStringArray(trackTypes);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // The expander starts from the fields of the playlist already in
                                // memory.
                                expander.description = playlist.description;
                                expander.version = playlist.version;
                                expander.author = playlist.author;
                                expander.lastModified = playlist.lastModified;
                                expandedPlaylist = expander
                                        .expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                            }
                        }
                    }
                    // Cancellation takes priority: even if expand returned a playlist, a cancelled
                    // expander is reported as CANCELLED_EXPANDING and currentPlaylist is not
                    // replaced.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Транслируем, что плейлист расширен, до его сохранения
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers see
                            // the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // There is no playlist in memory, so the error carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // SAVING is set before savePlaylist, which sets it again only if the playlist and
                // filename pass its checks.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL.equals(action)) {
                // Отмена обрабатывается в onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // CANCEL is acted on here, before the intent is queued. IntentService runs onHandleIntent
        // one intent at a time on its worker thread, so a queued CANCEL would only arrive after
        // the running load or expand had finished. The intent is still passed on, and
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
