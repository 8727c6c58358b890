/*
 * Shows a list of films in a RecyclerView, where each row has a compact header and a detail panel
 * that opens in place, and only one film is open at a time. The caller fills the adapter with
 * submitList, sets the database file with setBasePath and registers listeners for expand changes,
 * file taps and trailer taps. On every bind the adapter reads the film's file rows and folder rows
 * from a SQLite database opened read-only and groups the files under their folders. It then hands
 * everything to the view holder, which fills the text rows, loads posters from postersPath and
 * builds file cards and collapsible folder sections in code. The id of the open film is kept in
 * expandedFilmId and copied into each FilmItem's isExpanded flag, which bind reads to set the
 * panel's starting state.
 */
package com.jalbetor.client;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the film list and the single-open state, while the view holder only renders and animates;
 * the header click handler lives in onBindViewHolder so it can reach that shared state.
 */
public class BaseAdapter extends RecyclerView.Adapter<BaseAdapter.BaseViewHolder> {

    /**
     * Receives the id of the film now open, or -1 after the open film is closed; it is called only
     * from a header tap, never from submitList or setExpandedFilmId.
     */
    public interface OnExpandChangedListener {
        void onExpandChanged(int expandedFilmId);
    }

    /**
     * Called when a file card is tapped, with the film whose row built the card and the file row
     * that the card shows.
     */
    public interface OnFileClickListener {
        void onFileClicked(FilmItem film, FileItem file);
    }

    /**
     * Backing list for adapter positions; submitList replaces its contents, and header taps index
     * into it with the holder's binding position.
     */
    private final List<FilmItem> films = new ArrayList<>();

    /**
     * One movie_files row, filled column by column in loadFilesFromDb; a folderId of 0 marks a
     * file listed at the root of the film's files rather than inside a folder.
     */
    public static class FileItem {
        public int id;
        public int folderId;
        public String filename;
        /**
         * Shown as the card title when filename is null or blank.
         */
        public String link;
        /**
         * Formatted by formatSize; zero or negative values are left out of the card's parameter
         * line, as are a zero bitrate and a zero duration.
         */
        public long sizeBytes;
        public String format;
        public String container;
        public String videoCodec;
        public String resolution;
        public int width, height;
        public int bitrateVideo;
        public String fps;
        public int durationSec;
        /**
         * True only when the is_3d column holds exactly 1.
         */
        public boolean is3d;
    }

    /**
     * Film data for one row; text fields that are null or blank hide their label or row in bind,
     * awards shows only when positive, and year always shows in the header but joins the meta line
     * only when positive.
     */
    public static class FilmItem {
        public int id;
        public String title;
        public String origTitle;
        public int year;
        public String genre;
        public String director;
        public String actors;
        public String country;
        public String budget;
        public String mpaa;
        public String rating;
        public String duration;
        public String description;
        public int awards;
        public String poster;
        /**
         * Rewritten from expandedFilmId in submitList and by header taps; bind reads it to pick
         * the panel's visibility and arrow angle without animation.
         */
        public boolean isExpanded = false;   // состояние по умолчанию свернуто

        public FilmItem(int id, String title, String origTitle, int year,
                        String genre, String director, String actors,
                        String country, String budget, String mpaa,
                        String rating, String duration, String description,
                        int awards, String poster) {
            this.id = id;
            this.title = title;
            this.origTitle = origTitle;
            this.year = year;
            this.genre = genre;
            this.director = director;
            this.actors = actors;
            this.country = country;
            this.budget = budget;
            this.mpaa = mpaa;
            this.rating = rating;
            this.duration = duration;
            this.description = description;
            this.awards = awards;
            this.poster = poster;
        }
    }

    private final Context context;
    /**
     * Full path of the SQLite database file; while it is null or empty, both loaders return empty
     * lists and every row shows the no-files label.
     */
    private String basePath;
    /**
     * Directory that poster file names are resolved against; it is passed to every view holder.
     */
    private final String postersPath;

    public BaseAdapter(Context context, String postersPath) {
        this.context = context;
        this.postersPath = postersPath;
    }

    private OnExpandChangedListener expandChangedListener;
    private int expandedFilmId = -1;  // -1 означает, что ни один не раскрыт

    public void setOnExpandChangedListener(OnExpandChangedListener listener) {
        this.expandChangedListener = listener;
    }
    /**
     * Stores the id without touching items or views; rows see it only after the next submitList
     * copies it into isExpanded, so restore state by calling this before submitList.
     */
    public void setExpandedFilmId(int filmId) {
        this.expandedFilmId = filmId;
    }
    private OnFileClickListener fileClickListener;

    public void setOnFileClickListener(OnFileClickListener listener) {
        this.fileClickListener = listener;
    }
    /**
     * Called from the trailer button with the film bound to that row.
     */
    public interface OnTrailerClickListener {
        void onTrailerClicked(FilmItem film);
    }
    private OnTrailerClickListener trailerClickListener;
    public void setOnTrailerClickListener(OnTrailerClickListener listener) {
        this.trailerClickListener = listener;
    }

    /**
     * Takes effect on the next bind, because both loaders read basePath each time they run.
     */
    public void setBasePath(String baseDir, String baseName) {
        // The database file path is the base directory and the base file name joined with "/".
        this.basePath = baseDir + "/" + baseName;
    }

    /**
     * Copies the given items into the list and marks only the one whose id equals expandedFilmId
     * as open. If no item has that id, all rows show closed while expandedFilmId keeps its value.
     * notifyDataSetChanged rebinds the visible rows, which reloads their files from the database.
     */
    public void submitList(List<FilmItem> newFilms) {
        films.clear();
        films.addAll(newFilms);
        // Установка состояния из expandedFilmId
        for (FilmItem film : films) {
            film.isExpanded = (film.id == expandedFilmId);
        }
        notifyDataSetChanged();
    }

    /**
     * Kept so that a header tap can find the holder of the row that was open before and close it
     * with animation.
     */
    private RecyclerView recyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params and leaves attaching it to the RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.item_film, parent, false);
        return new BaseViewHolder(view, postersPath);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        FilmItem film = films.get(position);
        // Both queries run on every bind on the calling thread, and the folder loader reuses this
        // file list to fill each folder rather than querying files again.
        List<FileItem> files = loadFilesFromDb(film.id);
        List<FolderItem> folders = loadFoldersFromDb(film.id, files); // передаём список файлов
        holder.bind(film, files, folders, fileClickListener,trailerClickListener);

        // The listener is set again on every bind and reads the position at tap time, because the
        // bound position can change after notify calls while the holder stays the same.
        holder.headerLayout.setOnClickListener(v -> {
            int adapterPos = holder.getBindingAdapterPosition();
            // NO_POSITION appears while the holder is being removed or the data has changed before
            // the next layout, so the tap is ignored.
            if (adapterPos == RecyclerView.NO_POSITION) return;

            FilmItem clickedFilm = films.get(adapterPos);
            // Decided from the adapter-level id rather than the item's own flag, so the shared
            // state chooses between opening and closing.
            boolean wasExpanded = (expandedFilmId == clickedFilm.id);

            // Example: with film 7 open, a tap on 7 sets the id to -1 and reports -1; a tap on
            // film 9 instead closes 7, sets the id to 9 and reports 9.
            if (wasExpanded) {
                // Свернуть текущий
                expandedFilmId = -1;
                clickedFilm.isExpanded = false;
                holder.toggleExpand(false);
                if (expandChangedListener != null) expandChangedListener.onExpandChanged(-1);
            } else {
                // Свернуть старый (если открыт)
                if (expandedFilmId != -1) {
                    // Linear search by id, because only the open film's id is stored, not its
                    // position.
                    int oldPos = -1;
                    for (int i = 0; i < films.size(); i++) {
                        if (films.get(i).id == expandedFilmId) {
                            oldPos = i;
                            break;
                        }
                    }
                    if (oldPos != -1) {
                        films.get(oldPos).isExpanded = false;
                        // Returns null when the old row is off screen or not laid out; then only
                        // its flag is cleared, and its next bind shows it closed without
                        // animation.
                        BaseViewHolder oldHolder = (BaseViewHolder) recyclerView.findViewHolderForAdapterPosition(oldPos);
                        if (oldHolder != null) {
                            oldHolder.toggleExpand(false);
                        }
                    }
                }
                // Развернуть нажатый
                expandedFilmId = clickedFilm.id;
                clickedFilm.isExpanded = true;
                // Only the tapped holder and the previous one are animated; no notify call is
                // made, so all other rows keep their current views.
                holder.toggleExpand(true);
                if (expandChangedListener != null) expandChangedListener.onExpandChanged(expandedFilmId);
            }
        });
    }

    @Override
    public int getItemCount() {
        return films.size();
    }

    /**
     * Opens the database read-only for this single query, maps each movie_files row of the film
     * into a FileItem in sort_order then id order, and closes the cursor and the database in
     * finally. Any exception is printed, and the rows read before it are still returned, so a
     * missing file, table or column shows as a shorter or empty list.
     */
    List<FileItem> loadFilesFromDb(int filmId) {
        List<FileItem> list = new ArrayList<>();
        if (basePath == null || basePath.isEmpty()) return list;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(basePath, null, SQLiteDatabase.OPEN_READONLY);
            String sql = "SELECT id, folder_id, filename, link, size_bytes, format, container, video_codec, "
                    + "resolution, width, height, bitrate_video, fps, duration_sec, is_3d "
                    + "FROM movie_files WHERE movie_id = ? ORDER BY sort_order ASC, id ASC";
            // The film id is passed as a bound argument in string form rather than being joined
            // into the SQL text.
            cursor = db.rawQuery(sql, new String[]{String.valueOf(filmId)});

            while (cursor.moveToNext()) {
                FileItem f = new FileItem();
                f.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                f.folderId = cursor.getInt(cursor.getColumnIndexOrThrow("folder_id"));
                f.filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                f.link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
                f.sizeBytes = cursor.getLong(cursor.getColumnIndexOrThrow("size_bytes"));
                f.format = cursor.getString(cursor.getColumnIndexOrThrow("format"));
                f.container = cursor.getString(cursor.getColumnIndexOrThrow("container"));
                f.videoCodec = cursor.getString(cursor.getColumnIndexOrThrow("video_codec"));
                f.resolution = cursor.getString(cursor.getColumnIndexOrThrow("resolution"));
                f.width = cursor.getInt(cursor.getColumnIndexOrThrow("width"));
                f.height = cursor.getInt(cursor.getColumnIndexOrThrow("height"));
                f.bitrateVideo = cursor.getInt(cursor.getColumnIndexOrThrow("bitrate_video"));
                f.fps = cursor.getString(cursor.getColumnIndexOrThrow("fps"));
                f.durationSec = cursor.getInt(cursor.getColumnIndexOrThrow("duration_sec"));
                f.is3d = cursor.getInt(cursor.getColumnIndexOrThrow("is_3d")) == 1;
                list.add(f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed before the database, and both are checked for null because
            // opening or the query may have failed before they were set.
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        return list;
    }

    /**
     * One movie_folders row plus the film's files whose folderId equals its id. isExpanded lives
     * only as long as this object, and the loader builds new ones on every bind, so folders show
     * closed again after each rebind.
     */
    public static class FolderItem {
        public int id;
        public String title;
        public String path;
        public int seasonNumber;
        public int sortOrder;
        public List<FileItem> files = new ArrayList<>();
        public boolean isExpanded = false;   // по умолчанию свернуто
    }

    /**
     * Reads the film's folders in sort_order then season_number order and attaches files from
     * filesForFilm by folder id, keeping their order from the file query. A file whose folderId
     * matches no folder is attached to none. Failures behave as in loadFilesFromDb.
     */
    List<FolderItem> loadFoldersFromDb(int filmId, List<FileItem> filesForFilm) {
        List<FolderItem> list = new ArrayList<>();
        if (basePath == null || basePath.isEmpty()) return list;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(basePath, null, SQLiteDatabase.OPEN_READONLY);
            String sql = "SELECT id, title, path, season_number, sort_order "
                    + "FROM movie_folders WHERE movie_id = ? ORDER BY sort_order ASC, season_number ASC";
            cursor = db.rawQuery(sql, new String[]{String.valueOf(filmId)});

            while (cursor.moveToNext()) {
                FolderItem f = new FolderItem();
                f.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                f.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                f.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
                f.seasonNumber = cursor.getInt(cursor.getColumnIndexOrThrow("season_number"));
                f.sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("sort_order"));

                // Scans the whole file list once per folder, so the cost grows with folders times
                // files.
                for (FileItem file : filesForFilm) {
                    if (file.folderId == f.id) {
                        f.files.add(file);
                    }
                }
                list.add(f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        return list;
    }

    /**
     * Holds the views of one item_film row and builds its detail panel; it has no link to the
     * adapter's list, so the open state reaches it only through the FilmItem given to bind and
     * through toggleExpand calls.
     */
    static class BaseViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rowGenre, rowDirector, rowActors, rowBudget, rowAwards, trailerBtn;
        String postersPath;
        ImageView posterIv, arrowIv, posterLargeIv;
        TextView titleTv, yearTv, titleLargeTv, origTitleTv, metaTv;
        TextView ratingTv, mpaaTv, genreTv, directorTv, actorsTv, budgetTv, awardsTv, descriptionTv;
        LinearLayout filmContainer,filesContainer;
        /**
         * The adapter attaches the open and close tap handler to this view.
         */
        LinearLayout headerLayout;

        BaseViewHolder(@NonNull View itemView, String postersPath) {
            super(itemView);
            this.postersPath = postersPath;
            posterIv = itemView.findViewById(R.id.posterIv);
            titleTv = itemView.findViewById(R.id.titleTv);
            yearTv = itemView.findViewById(R.id.yearTv);
            arrowIv = itemView.findViewById(R.id.arrowIv);
            headerLayout = itemView.findViewById(R.id.header_layout);
            filmContainer = itemView.findViewById(R.id.film_container);
            posterLargeIv = itemView.findViewById(R.id.posterLargeIv);
            titleLargeTv = itemView.findViewById(R.id.titleLargeTv);
            origTitleTv = itemView.findViewById(R.id.origTitleTv);
            metaTv = itemView.findViewById(R.id.metaTv);
            ratingTv = itemView.findViewById(R.id.ratingTv);
            mpaaTv = itemView.findViewById(R.id.mpaaTv);

            rowGenre = itemView.findViewById(R.id.rowGenre);
            genreTv = itemView.findViewById(R.id.genreTv);
            rowDirector = itemView.findViewById(R.id.rowDirector);
            directorTv = itemView.findViewById(R.id.directorTv);
            rowActors = itemView.findViewById(R.id.rowActors);
            actorsTv = itemView.findViewById(R.id.actorsTv);
            rowBudget = itemView.findViewById(R.id.rowBudget);
            budgetTv = itemView.findViewById(R.id.budgetTv);
            rowAwards = itemView.findViewById(R.id.rowAwards);
            awardsTv = itemView.findViewById(R.id.awardsTv);
            descriptionTv = itemView.findViewById(R.id.descriptionTv);
            filesContainer = itemView.findViewById(R.id.filesContainer);
            trailerBtn = itemView.findViewById(R.id.trailerBtn);
        }

        /**
         * Fills every field from film on each call and sets both the shown and the hidden cases,
         * so a recycled holder never keeps values from the film it showed before. The panel's
         * state comes from film.isExpanded without animation; animated changes go through
         * toggleExpand.
         */
        void bind(FilmItem film, List<FileItem> files, List<FolderItem> folders,
                  OnFileClickListener clickListener, OnTrailerClickListener trailerListener) {
            // The film is stored as the row view's tag, so it can be read from the view alone.
            itemView.setTag(film);

            titleTv.setText(film.title);
            yearTv.setText(String.valueOf(film.year));

            // The same poster file feeds the small header image and the large image inside the
            // panel.
            loadPoster(film.poster, posterIv);

            loadPoster(film.poster, posterLargeIv);
            titleLargeTv.setText(film.title);

            // Example: a title and origTitle that differ only in letter case hide the original
            // title line.
            if (!isEmpty(film.origTitle) && !film.origTitle.equalsIgnoreCase(film.title)) {
                origTitleTv.setText(film.origTitle);
                origTitleTv.setVisibility(View.VISIBLE);
            } else {
                origTitleTv.setVisibility(View.GONE);
            }

            // A new listener per bind captures this film and replaces the one from the holder's
            // previous binding.
            trailerBtn.setOnClickListener(v -> {
                if (trailerListener != null) {
                    trailerListener.onTrailerClicked(film);
                }
            });

            // A dot separator goes only between parts that are present: year 2010, a blank country
            // and duration 118 min give "2010 · 118 min", and year 0 with a country present starts
            // directly with the country.
            StringBuilder meta = new StringBuilder();
            if (film.year > 0) meta.append(film.year);
            if (!isEmpty(film.country)) {
                if (meta.length() > 0) meta.append(" · ");
                meta.append(film.country);
            }
            if (!isEmpty(film.duration)) {
                if (meta.length() > 0) meta.append(" · ");
                meta.append(film.duration);
            }
            metaTv.setText(meta.toString());

            if (!isEmpty(film.rating)) {
                ratingTv.setText("★ " + film.rating);
                ratingTv.setVisibility(View.VISIBLE);
            } else {
                ratingTv.setVisibility(View.GONE);
            }

            if (!isEmpty(film.mpaa)) {
                mpaaTv.setText(film.mpaa);
                mpaaTv.setVisibility(View.VISIBLE);
            } else {
                mpaaTv.setVisibility(View.GONE);
            }

            setRow(rowGenre, genreTv, film.genre);
            setRow(rowDirector, directorTv, film.director);
            setRow(rowActors, actorsTv, film.actors);
            setRow(rowBudget, budgetTv, film.budget);

            if (film.awards > 0) {
                awardsTv.setText("🏆 " + film.awards);
                rowAwards.setVisibility(View.VISIBLE);
            } else {
                rowAwards.setVisibility(View.GONE);
            }

            String rawDesc = film.description;
            // Text containing the [INVALID_DATA] marker is hidden the same way as blank text.
            if (!isEmpty(rawDesc) && !rawDesc.contains("[INVALID_DATA]")) {
                descriptionTv.setText(rawDesc);
                descriptionTv.setVisibility(View.VISIBLE);
            } else {
                descriptionTv.setVisibility(View.GONE);
            }

            // Отображение файлов и папок
            buildFilesList(files, folders, film, clickListener);

            // Rotation 90 means open, which matches the end angle that toggleExpand animates to.
            boolean isExpanded = film.isExpanded;
            if (isExpanded) {
                filmContainer.setVisibility(View.VISIBLE);
                arrowIv.setRotation(90f);
            } else {
                filmContainer.setVisibility(View.GONE);
                arrowIv.setRotation(0f);
            }
        }

        // Построение списка файлов и папок
        private void buildFilesList(List<FileItem> files, List<FolderItem> folders,
                                    FilmItem film, OnFileClickListener clickListener) {
            // Old children are removed first because the container is reused with the holder, and
            // without this a recycled row would stack cards from earlier films. With no folders it
            // lists every file or an empty label; with folders it lists the root files first, then
            // one header and one hidden file box per non-empty folder.
            filesContainer.removeAllViews();
            Context ctx = itemView.getContext();

            // With no folders at all, every file becomes a card whatever its folderId.
            if (folders.isEmpty()) {
                // Обычный список файлов (без папок)
                if (files.isEmpty()) {
                    addEmptyView(ctx);
                    return;
                }
                for (FileItem f : files) {
                    filesContainer.addView(buildFileCard(ctx, f, film, clickListener));
                }
            } else {
                // Файлы без папок (корневые)
                List<FileItem> rootFiles = new ArrayList<>();
                // Only folderId 0 counts as root here; when folders exist, a file pointing at a
                // folder id that was not loaded appears neither here nor under a folder.
                for (FileItem f : files) {
                    if (f.folderId == 0) rootFiles.add(f);
                }
                for (FileItem f : rootFiles) {
                    filesContainer.addView(buildFileCard(ctx, f, film, clickListener));
                }

                // Папки с заголовками
                for (FolderItem folder : folders) {
                    // A folder with no attached files gets no header at all.
                    if (folder.files.isEmpty()) continue;

                    // Заголовок папки (кликабельный)
                    LinearLayout folderHeader = new LinearLayout(ctx);
                    folderHeader.setOrientation(LinearLayout.HORIZONTAL);
                    folderHeader.setGravity(Gravity.CENTER_VERTICAL);
                    folderHeader.setBackgroundColor(Color.parseColor("#12FFFFFF"));
                    folderHeader.setPadding(dp(ctx, 10), dp(ctx, 10), dp(ctx, 10), dp(ctx, 10));
                    folderHeader.setClickable(true);
                    folderHeader.setFocusable(true);
                    // The foreground carries the theme's selectable pressed effect, so it shows
                    // over the solid background color.
                    folderHeader.setForeground(ctx.obtainStyledAttributes(
                            new int[]{android.R.attr.selectableItemBackground}).getDrawable(0));

                    LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    headerLp.setMargins(0, dp(ctx, 6), 0, 0);
                    folderHeader.setLayoutParams(headerLp);

                    // Иконка папки
                    TextView folderIcon = new TextView(ctx);
                    folderIcon.setText("📁");
                    folderIcon.setTextSize(15);
                    folderIcon.setPadding(0, 0, dp(ctx, 8), 0);
                    folderHeader.addView(folderIcon);

                    // Название папки (вес, чтобы занимать доступное пространство)
                    TextView folderTitle = new TextView(ctx);
                    folderTitle.setText(folder.title);
                    folderTitle.setTextColor(Color.parseColor("#DDDDDD"));
                    folderTitle.setTextSize(14);
                    folderTitle.setTypeface(null, Typeface.BOLD);
                    // Zero width with weight 1 lets the title take all the width left after the
                    // icon, the count and the arrow, which pushes count and arrow to the right
                    // end.
                    LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                    folderTitle.setLayoutParams(titleLp);
                    folderHeader.addView(folderTitle);

                    // Количество файлов в папке
                    TextView folderCount = new TextView(ctx);
                    // Example: 1 and 21 files take the singular word, 3 takes the few form, and 11
                    // and 25 take the many form; see fileWord.
                    folderCount.setText(folder.files.size() + " " + fileWord(folder.files.size()));
                    folderCount.setTextColor(Color.parseColor("#888888"));
                    folderCount.setTextSize(12);
                    folderCount.setPadding(0, 0, dp(ctx, 8), 0); // отступ справа перед стрелкой
                    folderHeader.addView(folderCount);

                    // Стрелка папки
                    ImageView folderArrow = new ImageView(ctx);
                    // The arrow drawable is rotated rather than swapped: 0 degrees for a closed
                    // folder and 90 for an open one, the angles the tap animation moves between.
                    folderArrow.setImageResource(R.drawable.ic_arrow_down);
                    LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(dp(ctx, 16), dp(ctx, 16));
                    folderArrow.setLayoutParams(arrowLp);
                    folderArrow.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    // Установка начального направления (по умолчанию вниз, свернута)
                    folderArrow.setRotation(folder.isExpanded ? 90f : 0f);
                    folderHeader.addView(folderArrow);

                    filesContainer.addView(folderHeader);

                    // Контейнер для файлов папки (по умолчанию скрыт)
                    LinearLayout folderFilesContainer = new LinearLayout(ctx);
                    // Built with the folder's current flag; since FolderItem objects are new on
                    // each bind, this box starts hidden.
                    folderFilesContainer.setOrientation(LinearLayout.VERTICAL);
                    folderFilesContainer.setPadding(dp(ctx, 8), dp(ctx, 4), 0, dp(ctx, 4));
                    folderFilesContainer.setVisibility(folder.isExpanded ? View.VISIBLE : View.GONE);
                    LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    folderFilesContainer.setLayoutParams(containerLp);

                    for (FileItem f : folder.files) {
                        folderFilesContainer.addView(buildFileCard(ctx, f, film, clickListener));
                    }
                    filesContainer.addView(folderFilesContainer);

                    // Flips the flag on the captured FolderItem, then animates the arrow and the
                    // file box with the same steps toggleExpand uses for the film panel.
                    folderHeader.setOnClickListener(v -> {
                        folder.isExpanded = !folder.isExpanded;
                        // Анимация стрелки (поворот, как у основной стрелки фильма)
                        ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(folderArrow, "rotation",
                                folder.isExpanded ? 0f : 90f, folder.isExpanded ? 90f : 0f);
                        rotateAnim.setDuration(500);
                        rotateAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                        rotateAnim.start();

                        if (folder.isExpanded) {
                            // Разворачиваем с анимацией высоты
                            folderFilesContainer.setVisibility(View.VISIBLE);
                            // Made visible at zero opacity so it can be measured and faded in; the
                            // measure call below uses the parent's current width exactly and an
                            // unbounded height, which gives the full content height the animation
                            // grows to.
                            folderFilesContainer.setAlpha(0f);

                            // Измеряем целевую высоту
                            folderFilesContainer.measure(
                                    View.MeasureSpec.makeMeasureSpec(((View) folderFilesContainer.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            final int targetHeight = folderFilesContainer.getMeasuredHeight();
                            ViewGroup.LayoutParams lp = folderFilesContainer.getLayoutParams();
                            // Height 0 before the first frame keeps the box from flashing at full
                            // size, because VISIBLE alone would lay it out at its wrap height.
                            lp.height = 0;
                            folderFilesContainer.requestLayout();

                            ValueAnimator heightAnim = ValueAnimator.ofInt(0, targetHeight);
                            heightAnim.setDuration(500);
                            heightAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                            // Each frame writes the animated height into the shared layout params
                            // and asks for a new layout, so the rows below move down smoothly.
                            heightAnim.addUpdateListener(anim -> {
                                int val = (int) anim.getAnimatedValue();
                                lp.height = val;
                                folderFilesContainer.requestLayout();
                            });
                            heightAnim.addListener(new android.animation.AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(android.animation.Animator animation) {
                                    // WRAP_CONTENT is restored after the animation so the box
                                    // follows later content or width changes instead of staying at
                                    // the measured pixel height.
                                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    folderFilesContainer.requestLayout();
                                }
                            });
                            heightAnim.start();

                            // Анимация прозрачности
                            folderFilesContainer.animate()
                                    .alpha(1f)
                                    .setDuration(500)
                                    .setInterpolator(new AccelerateDecelerateInterpolator())
                                    .start();
                        } else {
                            // Сворачиваем с анимацией высоты
                            final int initialHeight = folderFilesContainer.getMeasuredHeight();
                            ViewGroup.LayoutParams lp = folderFilesContainer.getLayoutParams();

                            // Starts from the height measured in the last layout pass, which is
                            // the box's current on-screen height, and goes down to 0.
                            ValueAnimator heightAnim = ValueAnimator.ofInt(initialHeight, 0);
                            heightAnim.setDuration(500);
                            heightAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                            heightAnim.addUpdateListener(anim -> {
                                int val = (int) anim.getAnimatedValue();
                                lp.height = val;
                                folderFilesContainer.requestLayout();
                                // Opacity falls with the height ratio: at half the starting height
                                // the box is half transparent.
                                folderFilesContainer.setAlpha(val / (float) initialHeight);
                            });
                            heightAnim.addListener(new android.animation.AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(android.animation.Animator animation) {
                                    // Hiding the box, then restoring alpha and WRAP_CONTENT,
                                    // leaves it ready to be measured and faded in on the next
                                    // open.
                                    folderFilesContainer.setVisibility(View.GONE);
                                    folderFilesContainer.setAlpha(1f);
                                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    folderFilesContainer.requestLayout();
                                }
                            });
                            heightAnim.start();
                        }
                    });
                }
            }
        }

        // Вспомогательный метод для создания карточки файла
        private LinearLayout buildFileCard(Context ctx, FileItem f, FilmItem film, OnFileClickListener clickListener) {
            // Builds a tappable card with the file name in bold and, when any known parameter
            // exists, a gray line listing them; a tap passes this film and file to the listener if
            // one is set.
            LinearLayout card = new LinearLayout(ctx);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10));
            card.setBackgroundColor(Color.parseColor("#1A1A2E"));
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cardLp.setMargins(0, 0, 0, dp(ctx, 6));
            card.setLayoutParams(cardLp);

            TextView tvName = new TextView(ctx);
            tvName.setText(isEmpty(f.filename) ? f.link : f.filename);
            tvName.setTextColor(Color.parseColor("#FFFFFF"));
            tvName.setTextSize(14);
            tvName.setTypeface(null, Typeface.BOLD);
            tvName.setPadding(0, 0, 0, dp(ctx, 4));
            card.addView(tvName);

            // An empty result, with every field blank or zero, leaves the card with the name line
            // only.
            String params = buildParams(f);
            if (!isEmpty(params)) {
                TextView tvParams = new TextView(ctx);
                tvParams.setText(params);
                tvParams.setTextColor(Color.parseColor("#888888"));
                tvParams.setTextSize(12);
                // Adds 2 dp of extra space between wrapped lines and keeps the line-height
                // multiplier at 1.
                tvParams.setLineSpacing(dp(ctx, 2), 1f);
                card.addView(tvParams);
            }

            card.setClickable(true);
            card.setFocusable(true);
            card.setOnClickListener(v -> {
                if (clickListener != null) clickListener.onFileClicked(film, f);
            });
            // Same selectable pressed effect as the folder headers, drawn over the card's solid
            // color.
            card.setForeground(ctx.obtainStyledAttributes(
                    new int[]{android.R.attr.selectableItemBackground}).getDrawable(0));

            return card;
        }

        /**
         * Shown in place of cards when there are no folders and no files, including when the
         * database could not be read.
         */
        private void addEmptyView(Context ctx) {
            TextView empty = new TextView(ctx);
            empty.setText("Файлы не найдены");
            empty.setTextColor(Color.parseColor("#555555"));
            empty.setTextSize(13);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(ctx, 8), 0, dp(ctx, 8));
            filesContainer.addView(empty);
        }

        /**
         * Example: resolution 1080p, codec h264, fps 24, bitrate 8000, duration 7200 and size
         * 4294967296 give "1080p · h264 · 24 fps · 8000 kbps · 2ч 0м · 4.0 ГБ", with two spaces
         * around each dot; blank or zero parts drop out and leave no separator.
         */
        private String buildParams(FileItem f) {
            List<String> parts = new ArrayList<>();
            if (!isEmpty(f.resolution)) parts.add(f.resolution);
            if (!isEmpty(f.videoCodec)) parts.add(f.videoCodec);
            if (!isEmpty(f.container)) parts.add(f.container);
            if (!isEmpty(f.fps)) parts.add(f.fps + " fps");
            if (f.bitrateVideo > 0) parts.add(f.bitrateVideo + " kbps");
            if (f.durationSec > 0) parts.add(formatDuration(f.durationSec));
            if (f.sizeBytes > 0) parts.add(formatSize(f.sizeBytes));
            if (f.is3d) parts.add("3D");
            return TextUtils.join("  ·  ", parts);
        }

        /**
         * Chooses the word form from the last two digits: 1 and 21 give "файл", 3 and 24 give
         * "файла", and 11, 13 and 25 give "файлов" because 11 to 19 always take the last form.
         */
        private String fileWord(int count) {
            int mod10 = count % 10, mod100 = count % 100;
            if (mod10 == 1 && mod100 != 11) return "файл";
            if (mod10 >= 2 && mod10 <= 4 && (mod100 < 10 || mod100 >= 20)) return "файла";
            return "файлов";
        }

        /**
         * Seconds are dropped: 5400 gives "1ч 30м", 7200 gives "2ч 0м", 2700 gives "45 мин", and
         * 59 gives "0 мин".
         */
        private String formatDuration(int sec) {
            int h = sec / 3600, m = (sec % 3600) / 60;
            return h > 0 ? h + "ч " + m + "м" : m + " мин";
        }

        /**
         * Uses binary units, where 1_073_741_824 is 1024 cubed and 1_048_576 is 1024 squared:
         * 1610612736 bytes gives "1.5 ГБ", 5242880 gives "5 МБ", and 500 gives "0 КБ".
         * String.format uses the default locale, so the decimal separator follows the device.
         */
        private String formatSize(long bytes) {
            if (bytes >= 1_073_741_824L) return String.format("%.1f ГБ", bytes / 1_073_741_824.0);
            if (bytes >= 1_048_576L) return String.format("%.0f МБ", bytes / 1_048_576.0);
            return (bytes / 1024L) + " КБ";
        }

        /**
         * Converts dp to pixels with the screen density and truncates: at density 2.75, 10 dp
         * gives 27.5, which becomes 27 pixels.
         */
        private int dp(Context ctx, int value) {
            return (int) (value * ctx.getResources().getDisplayMetrics().density);
        }

        /**
         * Sets the text only when it is shown; a hidden row keeps the old text, which is not
         * visible anyway.
         */
        private void setRow(LinearLayout row, TextView tv, String value) {
            if (!isEmpty(value)) { tv.setText(value); row.setVisibility(View.VISIBLE); }
            else { row.setVisibility(View.GONE); }
        }

        /**
         * Whitespace-only strings count as empty, as well as null and "".
         */
        private boolean isEmpty(String s) { return s == null || s.trim().isEmpty(); }

        /**
         * Resolves filename under postersPath and loads it with Glide only when the file exists;
         * both Glide caches are skipped, so each bind decodes the file from disk again and a
         * replaced poster with the same name shows at once. A blank name or a missing file shows
         * the noimg drawable.
         */
        private void loadPoster(String filename, ImageView target) {
            if (isEmpty(filename)) { target.setImageResource(R.drawable.noimg); return; }
            File f = new File(postersPath + "/" + filename);
            if (f.exists()) {
                Glide.with(target.getContext())
                        .load(f)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .placeholder(R.drawable.noimg)
                        .error(R.drawable.noimg)
                        .into(target);
            } else {
                target.setImageResource(R.drawable.noimg);
            }
        }
        /**
         * Animates the detail panel open or closed over 500 ms while the arrow turns between 0 and
         * 90 degrees. The rotation starts from the fixed angle of the opposite state rather than
         * the current angle, so it expects the panel to be in that state when called.
         */
        void toggleExpand(boolean expand) {
            ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(arrowIv, "rotation", expand ? 0f : 90f, expand ? 90f : 0f);
            rotateAnim.setDuration(500);
            rotateAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            rotateAnim.start();

            // Captured once so that the animator callbacks below all act on the same panel view.
            final LinearLayout container = filmContainer;
            if (expand) {
                container.setVisibility(View.VISIBLE);
                container.setAlpha(0f);

                // Measures at the parent's current width exactly and with unbounded height to get
                // the full panel height, while the panel is still sized from its previous layout.
                container.measure(
                        View.MeasureSpec.makeMeasureSpec(((View) container.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                final int targetHeight = container.getMeasuredHeight();
                ViewGroup.LayoutParams lp = container.getLayoutParams();
                // Setting height 0 before the first frame keeps the panel from flashing at full
                // height once it is VISIBLE.
                lp.height = 0;
                container.requestLayout();

                // Анимация высоты
                ValueAnimator heightAnim = ValueAnimator.ofInt(0, targetHeight);
                // The height animator and the alpha animation both run 500 ms with the same
                // interpolator, so the growth and the fade stay in step.
                heightAnim.setDuration(500);
                heightAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                heightAnim.addUpdateListener(anim -> {
                    int val = (int) anim.getAnimatedValue();
                    lp.height = val;
                    container.requestLayout();
                });
                heightAnim.addListener(new android.animation.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        // WRAP_CONTENT replaces the fixed pixel height at the end so the panel can
                        // resize later, for example when a folder inside it opens.
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        container.requestLayout();
                    }
                });
                heightAnim.start();

                // Анимация прозрачности (появление)
                container.animate()
                        .alpha(1f)
                        .setDuration(500)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .start();
            } else {
                // Сворачиваем
                final int initialHeight = container.getMeasuredHeight();
                // These are the same layout params the update listener writes each frame and that
                // the end callback resets.
                ViewGroup.LayoutParams lp = container.getLayoutParams();

                // Анимация высоты
                ValueAnimator heightAnim = ValueAnimator.ofInt(initialHeight, 0);
                heightAnim.setDuration(500);
                heightAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                heightAnim.addUpdateListener(anim -> {
                    int val = (int) anim.getAnimatedValue();
                    lp.height = val;
                    container.requestLayout();
                    // Постепенное уменьшение прозрачности
                    container.setAlpha(val / (float) initialHeight);
                });
                heightAnim.addListener(new android.animation.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        // Only at the end is the panel removed from layout; alpha and height are
                        // then reset so the next open starts from a clean state.
                        container.setVisibility(View.GONE);
                        container.setAlpha(1f); // сброс для следующего раза
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        container.requestLayout();
                    }
                });
                heightAnim.start();
            }
        }
    }
}
