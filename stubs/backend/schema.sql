-- Заглушка бэкенда: схема базы фильмов хоста в том виде, в каком её читают FilmsViewModel,
-- BaseAdapter и BaseUpdater.
CREATE TABLE movies (
    id INTEGER PRIMARY KEY,
    title TEXT, orig_title TEXT, year INTEGER, genre TEXT, director TEXT, actors TEXT,
    country TEXT, budget TEXT, mpaa TEXT, rating TEXT, duration TEXT, description TEXT,
    awards INTEGER, poster TEXT
);
CREATE TABLE movie_folders (
    id INTEGER PRIMARY KEY, movie_id INTEGER, title TEXT, path TEXT,
    season_number INTEGER, sort_order INTEGER
);
CREATE TABLE movie_files (
    id INTEGER PRIMARY KEY, movie_id INTEGER, folder_id INTEGER, filename TEXT, link TEXT,
    size_bytes INTEGER, format TEXT, container TEXT, video_codec TEXT, resolution TEXT,
    width INTEGER, height INTEGER, bitrate_video INTEGER, fps TEXT, duration_sec INTEGER,
    is_3d INTEGER, sort_order INTEGER
);
