-- Заглушка бэкенда: база фильмов хоста в том виде, в каком её читают FilmsViewModel,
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
INSERT INTO movies VALUES
 (1, 'Интерстеллар', 'Interstellar', 2014, 'фантастика, драма, приключения', 'Кристофер Нолан',
  'Мэттью Макконахи, Энн Хэтэуэй, Джессика Честейн', 'США, Великобритания', '$165 000 000', 'PG-13',
  '8.6', '169 мин', 'Группа исследователей отправляется через червоточину в поисках нового дома для человечества.',
  5, 'interstellar.png'),
 (2, 'Начало', 'Inception', 2010, 'фантастика, боевик, триллер', 'Кристофер Нолан',
  'Леонардо ДиКаприо, Джозеф Гордон-Левитт', 'США, Великобритания', '$160 000 000', 'PG-13',
  '8.7', '148 мин', 'Вор, крадущий секреты из снов, получает задание внедрить идею.', 4, 'inception.png'),
 (3, 'Тёмный рыцарь', 'The Dark Knight', 2008, 'боевик, драма, криминал', 'Кристофер Нолан',
  'Кристиан Бейл, Хит Леджер', 'США', NULL, 'PG-13', '8.5', '152 мин',
  'Бэтмен противостоит Джокеру.', 0, NULL),
 (4, '1+1', 'Intouchables', 2011, 'драма, комедия', 'Оливье Накаш, Эрик Толедано',
  'Франсуа Клюзе, Омар Си', 'Франция', '€9 500 000', '', '8.8', '112 мин',
  'Аристократ нанимает в помощники парня из пригорода.', 0, 'intouchables.png'),
 (5, 'Шерлок', 'Sherlock', 2010, 'детектив, драма, криминал', 'Пол МакГиган',
  'Бенедикт Камбербэтч, Мартин Фриман', 'Великобритания', NULL, 'TV-14', '9.1', '90 мин',
  'Современные приключения Шерлока Холмса и доктора Ватсона.', 1, 'sherlock.png');
INSERT INTO movie_folders VALUES
 (1, 5, 'Сезон 1', 'Sherlock/Season 1', 1, 1),
 (2, 5, 'Сезон 2', 'Sherlock/Season 2', 2, 2);
INSERT INTO movie_files VALUES
 (1, 1, 0, 'Interstellar.2014.1080p.mkv', NULL, 4294967296, 'Matroska', 'mkv', 'H.264', '1080p',
  1920, 1080, 8000, '23.976', 6, 0, 1),
 (2, 1, 0, 'Interstellar.2014.720p.mp4', NULL, 2147483648, 'MPEG-4', 'mp4', 'H.264', '720p',
  1280, 720, 4000, '23.976', 6, 0, 2),
 (3, 2, 0, 'Inception.2010.mp4', 'http://media-node.example:8765/media/inception.mp4?duration=5',
  1073741824, 'MPEG-4', 'mp4', 'H.264', '720p', 1280, 720, 3500, '24', 5, 0, 1),
 (4, 3, 0, 'The.Dark.Knight.2008.3D.mkv', NULL, 3221225472, 'Matroska', 'mkv', 'H.265', '1080p',
  1920, 1080, 6000, '24', 6, 1, 1),
 (5, 4, 0, 'Intouchables.2011.avi', NULL, 734003200, 'AVI', 'avi', 'XviD', '480p',
  720, 480, 1500, '25', 6, 0, 1),
 (6, 5, 1, 'Sherlock.S01E01.mkv', NULL, 1073741824, 'Matroska', 'mkv', 'H.264', '720p',
  1280, 720, 3000, '25', 4, 0, 1),
 (7, 5, 1, 'Sherlock.S01E02.mkv', NULL, 1073741824, 'Matroska', 'mkv', 'H.264', '720p',
  1280, 720, 3000, '25', 4, 0, 2),
 (8, 5, 2, 'Sherlock.S02E01.mkv', NULL, 1073741824, 'Matroska', 'mkv', 'H.264', '720p',
  1280, 720, 3000, '25', 4, 0, 3);
