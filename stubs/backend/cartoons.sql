-- Заглушка бэкенда: вторая база; постер второго фильма указывает за папку постеров.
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
INSERT INTO movies VALUES
 (1, 'Вверх', 'Up', 2009, 'мультфильм, комедия, приключения', 'Пит Доктер', 'Эдвард Аснер',
  'США', '$175 000 000', 'PG', '8.3', '96 мин', 'Старик отправляется в путешествие на летающем доме.',
  2, 'up.png'),
 (2, 'Валл-И', 'WALL-E', 2008, 'мультфильм, фантастика', 'Эндрю Стэнтон', 'Бен Бертт',
  'США', '$180 000 000', 'G', '8.4', '98 мин', 'Робот-уборщик влюбляется.', 1, '../wall-e.png');
INSERT INTO movie_files VALUES
 (1, 1, 0, 'Up.2009.mkv', NULL, 1073741824, 'Matroska', 'mkv', 'H.264', '1080p',
  1920, 1080, 5000, '24', 6, 0, 1),
 (2, 2, 0, 'WALL-E.2008.mkv', NULL, 1073741824, 'Matroska', 'mkv', 'H.264', '1080p',
  1920, 1080, 5000, '24', 6, 0, 1);
