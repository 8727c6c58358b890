#!/usr/bin/env python3
"""Заглушка бэкенда Jalbetor (только стандартная библиотека Python 3).

Заменяет сервис входа, сервер подключений, синхронизацию баз, стрим-API, стрим-ноду хоста и
страницу поиска YouTube. Один процесс: HTTPS на 127.0.0.1:443 для всех имён из hosts-файла и
обычный HTTP стрим-ноды. Ответы считаются из состояния и файлов данных рядом (data.json,
*.sql, posters/). Приложение находит её через настройки JVM (jdk.net.hosts.file и
javax.net.ssl.trustStore), адреса в коде не меняются.
"""
import argparse
import hashlib
import json
import os
import re
import secrets
import sqlite3
import ssl
import sys
import tempfile
import threading
import time
import urllib.parse
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
CHUNK = 4096
CHUNKS_PER_SECOND = 4


class State:
    def __init__(self, data, workdir, node_host, node_port):
        self.lock = threading.Lock()
        self.data = data
        self.node_host = node_host
        self.node_port = node_port
        self.accounts = {a['email'].lower(): dict(a) for a in data['accounts']}
        self.sessions = {}
        self.hosts = {h['device_id']: h for h in data['hosts']}
        self.connects = {c['connect_id']: dict(c) for c in data['connects']}
        self.stream_starts = {}
        self.stop_generation = {}
        self.events = []
        self.bases = {}
        for host in data['hosts']:
            folder = os.path.join(workdir, str(host['device_id']))
            os.makedirs(folder, exist_ok=True)
            for basename, sql_file in host['bases'].items():
                path = os.path.join(folder, basename)
                con = sqlite3.connect(path)
                for script in ('schema.sql', sql_file):
                    with open(os.path.join(HERE, script), encoding='utf-8') as f:
                        con.executescript(f.read())
                con.commit()
                con.close()
                self.bases[(host['device_id'], basename)] = path

    def record(self, event, token=None, **details):
        with self.lock:
            self.events.append(dict(details, event=event, token=token, time=time.time()))

    def new_session(self, account, device):
        token = secrets.token_hex(24)
        with self.lock:
            self.sessions[token] = {'email': account['email'].lower(), 'device': device,
                                    'heartbeat': None, 'online': True}
        return token

    def session(self, token):
        return self.sessions.get(token) if token else None

    def user(self, token):
        session = self.session(token)
        return self.accounts.get(session['email']) if session else None

    def user_connects(self, user):
        """Подключения пользователя; удалённые остаются записями, но только для host-info."""
        return [c for c in self.connects.values() if c['user_id'] == user['id'] and not c.get('deleted')]

    def user_connect(self, user, connect_id, deleted_too=False):
        connect = self.connects.get(connect_id)
        if connect and connect['user_id'] == user['id'] and (deleted_too or not connect.get('deleted')):
            return connect
        return None

    def user_hosts(self, user):
        return {c['host_device_id'] for c in self.user_connects(user)}

    def base_path(self, user, basename):
        """База с этим именем у хостов пользователя; сначала у хостов в сети."""
        hosts = sorted(self.user_hosts(user), key=lambda h: not self.hosts[h]['online'])
        for host_id in hosts:
            path = self.bases.get((host_id, basename))
            if path:
                return path
        return None


def sha256(path):
    digest = hashlib.sha256()
    with open(path, 'rb') as f:
        for block in iter(lambda: f.read(65536), b''):
            digest.update(block)
    return digest.hexdigest()


def query_db(path, sql, params=()):
    con = sqlite3.connect(path)
    try:
        return con.execute(sql, params).fetchall()
    finally:
        con.close()


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    state = None
    routes = []

    def log_message(self, fmt, *args):
        if os.environ.get('STUB_VERBOSE'):
            sys.stderr.write('%s %s\n' % (self.headers.get('Host'), fmt % args))

    def do_GET(self):
        self.dispatch('GET')

    def do_POST(self):
        self.dispatch('POST')

    def do_DELETE(self):
        self.dispatch('DELETE')

    def dispatch(self, method):
        parts = urllib.parse.urlsplit(self.path)
        self.query = {k: v[0] for k, v in urllib.parse.parse_qs(parts.query).items()}
        length = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(length) if length else b''
        try:
            self.body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            self.body = {}
        self.token = self.headers.get('X-Token') or self.query.get('token')
        for route_method, pattern, func in self.routes:
            match = re.fullmatch(pattern, parts.path)
            if route_method == method and match:
                args = [urllib.parse.unquote(g) for g in match.groups()]
                try:
                    func(self, *args)
                except (BrokenPipeError, ConnectionResetError):
                    pass
                return
        self.send_json(404, {'detail': 'Не найдено'})

    def send_json(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode('utf-8')
        self.send_bytes(code, data, 'application/json; charset=utf-8')

    def send_bytes(self, code, data, content_type):
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def need_user(self):
        user = self.state.user(self.token)
        if not user:
            self.send_json(401, {'detail': 'Не авторизован'})
        return user

    def need_connect(self, connect_id, deleted_too=False):
        """Подключение пользователя с этим токеном; иначе отвечает 401 или 404 и даёт None."""
        user = self.need_user()
        if not user:
            return None
        connect = self.state.user_connect(user, int(connect_id or 0), deleted_too)
        if not connect:
            self.send_json(404, {'detail': 'Подключение не найдено'})
        return connect


def route(method, pattern):
    def wrap(func):
        Handler.routes.append((method, pattern, func))
        return func
    return wrap


# === Вход ===

def profile(account):
    """Профиль для /me; ключей без значения в нём нет."""
    values = {'id': account['id'], 'email': account['email'], 'username': account.get('username'),
              'avatar_url': account.get('avatar_url'), 'auth_provider': account.get('auth_provider', 'email'),
              'registered_at': account.get('registered_at', '2026-01-01T00:00:00Z'),
              'is_blocked': bool(account.get('is_blocked')), 'block_reason': account.get('block_reason')}
    return {k: v for k, v in values.items() if v is not None}


def device_of(values):
    return {k: values.get(k) for k in ('device_uicode', 'device_name', 'device_info', 'os_info',
                                       'app_version', 'launch_count')}


def create_account(state, email, password, username, provider):
    with state.lock:
        account = {'id': max(a['id'] for a in state.accounts.values()) + 1, 'email': email,
                   'password': password, 'username': username or None, 'auth_provider': provider,
                   'registered_at': datetime.now(timezone.utc).strftime('%Y-%m-%dT%H:%M:%SZ')}
        state.accounts[email.lower()] = account
    return account


@route('POST', r'/register')
def register(h):
    email = str(h.body.get('email', '')).strip()
    password = str(h.body.get('password', ''))
    if '@' not in email or not password:
        return h.send_json(400, {'error': 'Email и пароль обязательны'})
    if email.lower() in h.state.accounts:
        return h.send_json(409, {'error': 'Этот email уже зарегистрирован'})
    account = create_account(h.state, email, password, h.body.get('username'), 'email')
    token = h.state.new_session(account, device_of(h.body))
    h.state.record('register', token, email=email)
    h.send_json(200, {'token': token})


@route('POST', r'/login')
def login(h):
    account = h.state.accounts.get(str(h.body.get('email', '')).lower())
    if not account or account.get('password') != h.body.get('password'):
        return h.send_json(401, {'error': 'Неверный email или пароль'})
    token = h.state.new_session(account, device_of(h.body))
    h.state.record('login', token, email=account['email'])
    h.send_json(200, {'token': token})


@route('GET', r'/auth/check')
def auth_check(h):
    email = h.query.get('email', '').strip()
    if '@' not in email:
        return h.send_json(400, {'error': 'Некорректный email'})
    if email.lower() in h.state.accounts:
        return h.send_json(200, {'ok': False, 'error': 'Этот email уже зарегистрирован'})
    h.send_json(200, {'ok': True})


@route('GET', r'/me')
def me(h):
    user = h.need_user()
    if user:
        h.send_json(200, profile(user))


@route('POST', r'/logout')
def logout(h):
    token = h.body.get('token') or h.token
    with h.state.lock:
        removed = h.state.sessions.pop(token, None)
    h.state.record('logout', token)
    h.send_json(200 if removed else 401, {'ok': bool(removed)})


@route('POST', r'/device/update-info')
def update_info(h):
    session = h.state.session(h.token)
    if not session:
        return h.send_json(401, {'detail': 'Не авторизован'})
    session['device'].update({k: v for k, v in device_of(h.body).items() if v is not None})
    h.state.record('update_info', h.token, device=dict(session['device']))
    h.send_json(200, {'ok': True})


@route('POST', r'/device/heartbeat')
def heartbeat(h):
    session = h.state.session(h.token)
    if not session:
        return h.send_json(401, {'detail': 'Не авторизован'})
    session['heartbeat'] = time.time()
    session['online'] = True
    h.state.record('heartbeat', h.token)
    h.send_json(200, {'ok': True})


@route('POST', r'/device/offline')
def offline(h):
    session = h.state.session(h.token)
    if session:
        session['online'] = False
        session['heartbeat'] = None
    h.state.record('offline', h.token)
    h.send_json(200 if session else 401, {'ok': bool(session)})


@route('POST', r'/auth/forgot-password')
def forgot_password(h):
    email = str(h.body.get('email', '')).lower()
    if email not in h.state.accounts:
        return h.send_json(404, {'error': 'Пользователь с таким email не найден'})
    h.state.record('forgot_password', None, email=email)
    h.send_json(200, {'ok': True})


@route('GET', r'/auth/google/login')
def google_login(h):
    google = h.state.data['google_account']
    account = h.state.accounts.get(google['email'].lower())
    if not account:
        account = create_account(h.state, google['email'], None, google['username'], 'google')
        account['avatar_url'] = google.get('avatar_url')
    token = h.state.new_session(account, device_of(h.query))
    h.state.record('google_login', token, device=device_of(h.query), platform=h.query.get('platform'))
    params = urllib.parse.urlencode({'token': token, 'user_id': account['id'], 'email': account['email'],
                                     'username': account.get('username') or '',
                                     'avatar_url': account.get('avatar_url') or '',
                                     'auth_provider': account['auth_provider']})
    h.send_response(302)
    h.send_header('Location', h.state.data['callback_uri'] + '?' + params)
    h.send_header('Content-Length', '0')
    h.end_headers()


# === Подключения ===

def connect_row(state, connect):
    host = state.hosts[connect['host_device_id']]
    return {'connect_id': connect['connect_id'], 'host_device_id': host['device_id'],
            'host_name': host['name'], 'is_online': host['online']}


@route('GET', r'/connects/my')
def connects_my(h):
    user = h.need_user()
    if user:
        rows = [connect_row(h.state, c) for c in sorted(h.state.user_connects(user), key=lambda c: c['connect_id'])]
        h.send_json(200, rows)


@route('POST', r'/connect/request-host')
def request_host(h):
    user = h.need_user()
    if not user:
        return
    host = next((x for x in h.state.hosts.values() if x['uid'] == h.body.get('host_uid')), None)
    if not host or not host['online']:
        return h.send_json(404, {'detail': 'Хост не найден или оффлайн'})
    if host['pin'] != h.body.get('host_pin'):
        return h.send_json(403, {'detail': 'Неверный PIN'})
    with h.state.lock:
        connect = next((c for c in h.state.user_connects(user) if c['host_device_id'] == host['device_id']), None)
        if not connect:
            connect = {'connect_id': max(h.state.connects, default=0) + 1, 'user_id': user['id'],
                       'host_device_id': host['device_id']}
            h.state.connects[connect['connect_id']] = connect
    h.send_json(200, {'connect_id': connect['connect_id'], 'host_device_id': host['device_id'],
                      'status': 'approved'})


@route('DELETE', r'/connect/delete/(\d+)')
def connect_delete(h, connect_id):
    if not h.need_connect(connect_id):
        return
    with h.state.lock:
        h.state.connects[int(connect_id)]['deleted'] = True
    h.send_json(200, {'ok': True})


@route('GET', r'/client/available-bases')
def available_bases(h):
    connect = h.need_connect(h.query.get('connect_id'))
    if not connect:
        return
    result = []
    for (host_id, basename), path in sorted(h.state.bases.items()):
        if host_id == connect['host_device_id']:
            count = query_db(path, 'SELECT COUNT(*) FROM movies')[0][0]
            updated = datetime.fromtimestamp(os.path.getmtime(path)).strftime('%Y-%m-%d')
            result.append({'basename': basename, 'size_kb': (os.path.getsize(path) + 1023) // 1024,
                           'movies_count': count, 'updated_at': updated})
    h.send_json(200, result)


@route('GET', r'/client/connects/(\d+)/host-info')
def host_info(h, connect_id):
    connect = h.need_connect(connect_id, deleted_too=True)
    if not connect:
        return
    h.send_json(200, connect_row(h.state, connect))


@route('GET', r'/device/status')
def device_status(h):
    if not h.need_user():
        return
    host = h.state.hosts.get(int(h.query.get('device_id', 0) or 0))
    if not host:
        return h.send_json(404, {'detail': 'Устройство не найдено'})
    h.send_json(200, {'device_id': host['device_id'], 'is_online': host['online']})


# === Синхронизация ===

@route('POST', r'/bases/check_hash')
def check_hash(h):
    user = h.need_user()
    if not user:
        return
    host_id = int(h.body.get('host_device_id', 0) or 0)
    if host_id not in h.state.user_hosts(user):
        return h.send_json(403, {'detail': 'Нет подключения к хосту'})
    path = h.state.bases.get((host_id, h.body.get('basename')))
    if not path:
        return h.send_json(404, {'detail': 'База не найдена'})
    server_hash = sha256(path)
    h.send_json(200, {'update_needed': h.body.get('client_hash') != server_hash, 'server_hash': server_hash})


@route('GET', r'/files/request/(\d+)/([^/]+)')
def file_request(h, host_id, name):
    user = h.need_user()
    if not user:
        return
    host_id = int(host_id)
    if host_id not in h.state.user_hosts(user):
        return h.send_json(403, {'detail': 'Нет подключения к хосту'})
    if not h.state.hosts[host_id]['online']:
        return h.send_json(404, {'detail': 'Хост офлайн'})
    path = h.state.bases.get((host_id, name))
    if not path and '..' not in name:
        poster = os.path.join(HERE, 'posters', name)
        path = poster if os.path.isfile(poster) else None
    if not path:
        return h.send_json(404, {'detail': 'Файл не найден'})
    with open(path, 'rb') as f:
        data = f.read()
    h.state.record('file', h.token, host=host_id, name=name)
    h.send_bytes(200, data, 'application/octet-stream')


# === Потоки ===

@route('POST', r'/stream/start')
def stream_start(h):
    connect = h.need_connect(h.body.get('connect_id'))
    if not connect:
        return
    session = h.state.session(h.token)
    if not h.state.hosts[connect['host_device_id']]['online']:
        return h.send_json(404, {'detail': 'Хост офлайн, воспроизведение недоступно'})
    if not session['heartbeat']:
        return h.send_json(403, {'detail': 'Устройство не в сети'})
    now = time.time()
    with h.state.lock:
        recent = [t for t in h.state.stream_starts.get(connect['user_id'], []) if now - t < 60]
        limited = len(recent) >= h.state.data['stream_starts_per_minute']
        if not limited:
            recent.append(now)
        h.state.stream_starts[connect['user_id']] = recent
    if limited:
        return h.send_json(429, {'detail': 'Слишком много запусков, подождите минуту'})
    h.state.record('stream_start', h.token, file_id=h.body.get('file_id'), base_name=h.body.get('base_name'))
    h.send_json(200, {'mode': 'direct', 'host_ip': h.state.node_host, 'host_port': h.state.node_port})


@route('GET', r'/transcode/profiles/available/(\d+)')
def profiles(h, connect_id):
    if not h.need_connect(connect_id):
        return
    h.send_json(200, {'profiles': h.state.data['profiles']})


@route('POST', r'/stream/stop')
def stream_stop(h):
    if h.need_user():
        h.state.record('stream_stop', h.token, host_device_id=h.body.get('host_device_id'))
        h.send_json(200, {'ok': True})


@route('GET', r'/stream/stop')
def node_stop(h):
    if not h.need_user():
        return
    with h.state.lock:
        h.state.stop_generation[h.token] = h.state.stop_generation.get(h.token, 0) + 1
    h.state.record('node_stop', h.token)
    h.send_json(200, {'ok': True})


@route('GET', r'/stream/ffmpeg-stop')
def ffmpeg_stop(h):
    """ffmpeg здесь не запускается: вызов записывается, потоки, которые читает плеер, не рвутся."""
    if h.need_user():
        h.state.record('ffmpeg_stop', h.token)
        h.send_json(200, {'ok': True})


def send_stream(h, seconds, token=None, width=None, height=None, audio=(), live=False):
    """Отдаёт байты-заполнитель в реальном времени: поток кончается, когда кончился бы файл.
    Заголовки X-Media-* описывают медиа (длина в мс, размер кадра, имена аудиодорожек);
    у живого транскода длина заранее не известна и не отправляется."""
    chunks = max(0, int(seconds * CHUNKS_PER_SECOND))
    generation = h.state.stop_generation.get(token, 0)
    h.send_response(200)
    h.send_header('Content-Type', 'video/mp4')
    h.send_header('Content-Length', str(chunks * CHUNK))
    if not live:
        h.send_header('X-Media-Length', str(int(seconds * 1000)))
    if width and height:
        h.send_header('X-Media-Size', '%dx%d' % (width, height))
    if audio:
        h.send_header('X-Media-Audio', ','.join(urllib.parse.quote(name) for name in audio))
    h.end_headers()
    for _ in range(chunks):
        if token and h.state.stop_generation.get(token, 0) != generation:
            h.close_connection = True
            return
        h.wfile.write(b'\0' * CHUNK)
        h.wfile.flush()
        time.sleep(1.0 / CHUNKS_PER_SECOND)


@route('GET', r'/stream/([^/]+)/(\d+)')
def node_stream(h, basename, file_id):
    user = h.need_user()
    if not user:
        return
    path = h.state.base_path(user, basename)
    rows = query_db(path, 'SELECT duration_sec, width, height FROM movie_files WHERE id = ?',
                    (int(file_id),)) if path else []
    if not rows:
        return h.send_json(404, {'detail': 'Файл не найден'})
    duration, width, height = rows[0]
    start = int(h.query.get('start', 0) or 0)
    transcode = h.query.get('transcode')
    h.state.record('node_stream', h.token, base=basename, file_id=int(file_id), start=start, transcode=transcode)
    send_stream(h, max(0, (duration or 0) - start), h.token, width, height, h.state.data['audio_tracks'],
                live=bool(transcode))


@route('GET', r'/media/([^/]+)')
def media(h, name):
    send_stream(h, float(h.query.get('duration', 5)))


# === Поиск YouTube ===

@route('GET', r'/results')
def youtube_results(h):
    words = h.query.get('search_query', '').lower().split()
    found = [t['video_id'] for t in h.state.data['trailers'] if words and all(w in t['title'].lower() for w in words)]
    items = ','.join('\\x7b\\x22videoRenderer\\x22:\\x7b\\x22videoId\\x22:\\x22%s\\x22\\x7d\\x7d' % v for v in found)
    page = ("<html><body><script>var ytInitialData = '\\x7b\\x22contents\\x22:\\x5b%s\\x5d\\x7d';"
            "</script></body></html>") % items
    h.send_bytes(200, page.encode('utf-8'), 'text/html; charset=utf-8')


@route('GET', r'/watch')
def youtube_watch(h):
    """Страница ролика: адрес его медиа на стрим-ноде заглушки, откуда его берёт замена yt-dlp."""
    trailer = next((t for t in h.state.data['trailers'] if t['video_id'] == h.query.get('v')), None)
    if not trailer:
        return h.send_bytes(404, b'<html><body>Video unavailable</body></html>', 'text/html; charset=utf-8')
    url = 'http://media-node.example:%d/media/%s.mp4?duration=%d' % (
        h.state.node_port, trailer['video_id'], trailer['duration_sec'])
    player = json.dumps({'streamingData': {'formats': [{'url': url}]}})
    page = '<html><body><script>var ytInitialPlayerResponse = %s;</script></body></html>' % player
    h.send_bytes(200, page.encode('utf-8'), 'text/html; charset=utf-8')


@route('GET', r'/_stub/events')
def stub_events(h):
    token = h.query.get('token')
    with h.state.lock:
        events = [e for e in h.state.events if not token or e['token'] == token]
    h.send_json(200, {'events': events})


def watch_parent(pid):
    while True:
        try:
            os.kill(pid, 0)
        except OSError:
            os._exit(0)
        time.sleep(1)


def main():
    parser = argparse.ArgumentParser(description=__doc__)
    parser.add_argument('--bind', default='127.0.0.1')
    parser.add_argument('--https-port', type=int, default=443)
    parser.add_argument('--node-host', default='127.0.0.1', help='адрес стрим-ноды в ответе /stream/start')
    parser.add_argument('--node-port', type=int, default=8765)
    parser.add_argument('--parent-pid', type=int, help='остановиться, когда этот процесс завершится')
    args = parser.parse_args()

    with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
        data = json.load(f)
    Handler.state = State(data, tempfile.mkdtemp(prefix='jalbetor-bases-'), args.node_host, args.node_port)

    secure = ThreadingHTTPServer((args.bind, args.https_port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, 'server.crt'), os.path.join(HERE, 'server.key'))
    secure.socket = context.wrap_socket(secure.socket, server_side=True, do_handshake_on_connect=False)
    node = ThreadingHTTPServer((args.bind, args.node_port), Handler)
    for server in (secure, node):
        server.daemon_threads = True
        threading.Thread(target=server.serve_forever, daemon=True).start()
    if args.parent_pid:
        threading.Thread(target=watch_parent, args=(args.parent_pid,), daemon=True).start()
    print('stub backend: https %s:%d, node http %s:%d' % (args.bind, args.https_port, args.bind, args.node_port),
          flush=True)
    threading.Event().wait()


if __name__ == '__main__':
    main()
