#!/usr/bin/env python3
"""Stand-in for the app's API server: a small working replacement that runs on this machine.

Serves, from the data file it is given (data.json beside it by default):
  POST /api/device/token          {"otp": code} -> {"status":0,"token":..}; a used or unknown code -> 1200
                                  (codes are held normalised, as the app sends them: lower case, letters and digits),
                                  a body without a string "otp" -> 1300
  GET  /api/device/configuration  Authorization: Bearer <token> -> {"status":0,"group","person","device"};
                                  a revoked device -> 1401; an unknown token -> HTTP 401
  GET  /api/misc/status-codes     {code: message}
  GET  /images/<file>             the group images in images/ beside this file
State (used codes, issued tokens) lives in memory: the data file is only read.
Usage: server.py [--port N] [--data FILE]; prints "listening on http://127.0.0.1:PORT/".
"""
import argparse, json, os, re, secrets, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


def normalize(code):
    return re.sub(r'[^0-9A-Za-z]', '', code).lower()


class Store:
    def __init__(self, data):
        self.groups = {g['id']: g for g in data['groups']}
        self.persons = {p['id']: p for p in data['persons']}
        self.devices = {d['id']: d for d in data['devices']}
        self.codes = {normalize(code): device for code, device in data.get('codes', {}).items()}
        self.tokens = dict(data.get('tokens', {}))
        self.status_codes = data.get('status_codes', {})

    def exchange(self, otp):
        device = self.codes.pop(otp, None)
        if device is None:
            return None
        token = secrets.token_hex(16)
        self.tokens[token] = device
        return token

    def configuration(self, token, base_url):
        device = self.devices[self.tokens[token]]
        person = self.persons[device['person']]
        group = dict(self.groups[person['group']])
        image = group.pop('image', None)
        group['image_url'] = base_url + 'images/' + (image or 'none.png')
        days = device.get('expires_in_days')
        expiry = None if days is None else int(time.time() + days * 86400)
        return device.get('revoked', False), {
            'group': group,
            'person': {'id': person['id'], 'name': person['name']},
            'device': {'id': device['id'], 'name': device['name'], 'password': device['password'],
                       'creation_time': device['creation_time'], 'expiry_time': expiry},
        }


def handler(store):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, http_status, body, content_type='application/json'):
            data = body if isinstance(body, bytes) else json.dumps(body).encode()
            self.send_response(http_status)
            self.send_header('Content-Type', content_type)
            self.send_header('Content-Length', str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            if self.path != '/api/device/token':
                return self.reply(404, {'error': 'not found'})
            try:
                otp = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'null')['otp']
                if not isinstance(otp, str):
                    raise TypeError
            except (ValueError, KeyError, TypeError):
                return self.reply(200, {'status': 1300})
            token = store.exchange(otp)
            self.reply(200, {'status': 0, 'token': token} if token else {'status': 1200})

        def do_GET(self):
            if self.path == '/api/misc/status-codes':
                return self.reply(200, store.status_codes)
            if self.path == '/api/device/configuration':
                auth = self.headers.get('Authorization', '')
                token = auth[len('Bearer '):] if auth.startswith('Bearer ') else None
                if token not in store.tokens:
                    return self.reply(401, {'error': 'unauthorised'})
                host, port = self.server.server_address[:2]
                revoked, config = store.configuration(token, 'http://%s:%d/' % (host, port))
                return self.reply(200, {'status': 1401} if revoked else dict(status=0, **config))
            if self.path.startswith('/images/'):
                path = os.path.join(HERE, 'images', os.path.basename(self.path))
                if os.path.isfile(path):
                    with open(path, 'rb') as f:
                        return self.reply(200, f.read(), 'image/png')
            self.reply(404, {'error': 'not found'})

        def log_message(self, fmt, *args):
            sys.stderr.write('api: ' + fmt % args + '\n')
    return Handler


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=0)
    parser.add_argument('--data', default=os.path.join(HERE, 'data.json'))
    args = parser.parse_args()
    with open(args.data) as f:
        store = Store(json.load(f))
    server = ThreadingHTTPServer(('127.0.0.1', args.port), handler(store))
    print('listening on http://127.0.0.1:%d/' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
