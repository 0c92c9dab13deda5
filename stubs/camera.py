#!/usr/bin/env python3
"""Stand-in for the IP camera: the HTTP endpoints that the viewer reads and writes, on 127.0.0.1.

Python 3 standard library, plus Debian's `ffmpeg` command, which encodes a moving test picture
once at start. It also plays the microphone of stubs/asound.conf: a 1 kHz tone written in real time
into the pipe /tmp/ipcam-mic.raw, which that configuration records from.

    python3 stubs/camera.py PORT USER PASSWORD [--talk-file F] [--dgtalk-file F]
"""
import argparse
import base64
import math
import os
import random
import stat
import string
import struct
import subprocess
import sys
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

FPS = 10
# profile id: (codec, width, height); profile 4's codec is one the viewer can't show
PROFILES = {1: ("H264", 640, 480), 2: ("MPEG4", 320, 240), 3: ("H264", 320, 240), 4: ("MJPEG", 640, 480)}
VIDEO_ID, AUDIO_ID, DGTALK_ID = 0xF5010000, 0xF6010000, 0xF7010000
# the microphone of stubs/asound.conf, a named pipe: 8 kHz, 16 bits little-endian, mono
MIC_PIPE = "/tmp/ipcam-mic.raw"
OCCUPY, END_OF_SESSION = 1, 5


def ulaw_encode(sample):
    sign = 0x80 if sample < 0 else 0
    sample = min(abs(sample), 32635) + 0x84
    exponent = max(sample.bit_length() - 8, 0)
    mantissa = (sample >> (exponent + 3)) & 0x0F
    return ~(sign | (exponent << 4) | mantissa) & 0xFF


def ulaw_decode(byte):
    byte = ~byte & 0xFF
    t = (((byte & 0x0F) << 3) + 0x84) << ((byte & 0x70) >> 4)
    return 0x84 - t if byte & 0x80 else t - 0x84


def tone(seconds, frequency, rate=8000):
    return [int(8000 * math.sin(2 * math.pi * frequency * n / rate)) for n in range(int(seconds * rate))]


def start_codes(data):
    i = data.find(b"\x00\x00\x01")
    while i >= 0:
        yield i
        i = data.find(b"\x00\x00\x01", i + 3)


def split_frames(data, codec):
    """Cuts an elementary stream into (frame, coding type): H.264 access units at each delimiter
    (NAL 9), I (10) when one holds an IDR slice (NAL 5), else P (11); MPEG-4 (0) at the first start
    code after a VOP (0xB6), so the headers before a VOP go with it."""
    frames, begin, seen_vop = [], 0, False
    for s in start_codes(data):
        code = data[s + 3] if s + 3 < len(data) else -1
        if codec == "H264":
            if s > 0 and data[s - 1] == 0:
                s -= 1
            cut = (code & 0x1F) == 9 and s > begin
        else:
            cut = seen_vop
            seen_vop = code == 0xB6
        if cut:
            frames.append(data[begin:s])
            begin = s
    frames.append(data[begin:])
    if codec != "H264":
        return [(f, 0) for f in frames]
    return [(f, 10 if any(f[s + 3] & 0x1F == 5 for s in start_codes(f) if s + 3 < len(f)) else 11) for f in frames]


def encode_video(codec, width, height):
    args = ["ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
            "testsrc=size=%dx%d:rate=%d:duration=10" % (width, height, FPS), "-g", str(FPS)]
    if codec == "H264":
        args += ["-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p",
                 "-bsf:v", "h264_metadata=aud=insert", "-f", "h264", "-"]
    else:
        args += ["-c:v", "mpeg4", "-f", "m4v", "-"]
    return split_frames(subprocess.run(args, check=True, stdout=subprocess.PIPE).stdout, codec)


class Camera:
    def __init__(self, user, password, talk_file, dgtalk_file):
        self.user, self.password = user, password
        self.talk_file, self.dgtalk_file = talk_file, dgtalk_file
        self.videos = {p: encode_video(*PROFILES[p]) for p in (1, 2, 3)}
        self.sound = bytes(ulaw_encode(s) for s in tone(1, 440))
        self.motion = {"enable": "no", "winseq": "0", "sensitivity": "50", "percentage": "20"}
        self.privacy = {"enable": "no"}
        for n in range(1, 6):
            self.privacy["name%d" % n] = ""
            self.privacy["area%d" % n] = "0,0,0,0"
        self.privacy.update(name1="name1", area1="40,40,160,120")
        self.dgtalk_lock = threading.Lock()
        threading.Thread(target=feed_microphone, daemon=True).start()


def feed_microphone():
    """Writes a tone into the microphone's pipe at the pace it plays, for each reader in turn."""
    if os.path.exists(MIC_PIPE) and not stat.S_ISFIFO(os.stat(MIC_PIPE).st_mode):
        os.remove(MIC_PIPE)
    if not os.path.exists(MIC_PIPE):
        os.mkfifo(MIC_PIPE)
    # ALSA's file plugin fills a read that finds the pipe short with silence: the tone goes in
    # pieces of the viewer's reads, 1024 bytes (64 ms), each whole in the pipe at once
    samples = b"".join(struct.pack("<h", s) for s in tone(1.024, 1000))
    while True:
        try:
            with open(MIC_PIPE, "wb") as mic:
                while True:
                    for i in range(0, len(samples), 1024):
                        mic.write(samples[i:i + 1024])
                        mic.flush()
                        time.sleep(0.064)
        except BrokenPipeError:
            pass


def frame_header(header_id, length, seq, now, rest):
    return struct.pack("<7I", header_id, 40, length, seq, int(now), int(now % 1 * 1e6), 0) + rest


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle(self):
        try:
            super().handle()
        except (BrokenPipeError, ConnectionResetError):
            pass

    def log_message(self, fmt, *args):
        sys.stderr.write("camera: " + fmt % args + "\n")

    def authorized(self):
        header = self.headers.get("Authorization", "")
        if header.startswith("Basic "):
            user, _, password = base64.b64decode(header[6:]).decode("utf-8").partition(":")
            if (user, password) == (camera.user, camera.password):
                return True
        self.send_response(401)
        self.send_header("WWW-Authenticate", 'Basic realm="camera"')
        self.send_header("Content-Length", "0")
        self.end_headers()
        return False

    def send_text(self, fields):
        # the reply opens with a blank line, which the viewer's readers must pass over
        body = ("\n" + "".join("%s=%s\n" % kv for kv in fields)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_stream_header(self, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.flush()
        # the viewer reads the header through a BufferedReader: no frame may come with it
        time.sleep(0.5)

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if not self.authorized():
            return
        profile = int(query.get("profileid", "1"))
        if url.path == "/config/video.cgi":
            codec, width, height = PROFILES.get(profile, PROFILES[1])
            self.send_text([("profileid", profile), ("resolution", "%dx%d" % (width, height)),
                            ("codec", codec), ("framerate", FPS)])
        elif url.path in ("/video/ACVS-H264.cgi", "/video/ACVS.cgi"):
            self.video(profile)
        elif url.path == "/audio/ACAS.cgi":
            self.audio()
        elif url.path == "/config/motion.cgi":
            camera.motion.update((k, v) for k, v in query.items() if k in camera.motion)
            self.send_text(camera.motion.items())
        elif url.path == "/config/privacymask.cgi":
            camera.privacy.update((k, v) for k, v in query.items() if k in camera.privacy)
            self.send_text(camera.privacy.items())
        else:
            self.send_error(404)

    def video(self, profile):
        if profile not in camera.videos:
            profile = 1
        codec, width, height = PROFILES[profile]
        frames = camera.videos[profile]
        self.send_stream_header("video/ACVS")
        seq = 0
        while True:
            data, coding = frames[seq % len(frames)]
            rest = struct.pack("<4HI", coding, FPS, width, height, 0)
            self.wfile.write(frame_header(VIDEO_ID, len(data), seq, time.time(), rest) + data)
            self.wfile.flush()
            seq += 1
            time.sleep(1.0 / FPS)

    def audio(self):
        self.send_stream_header("audio/ACAS")
        seq, size = 0, 800
        while True:
            data = camera.sound[(seq * size) % len(camera.sound):][:size]
            rest = struct.pack("<4HI", 1, 1, 8000, 8, 0)
            self.wfile.write(frame_header(AUDIO_ID, len(data), seq, time.time(), rest) + data)
            self.wfile.flush()
            seq += 1
            time.sleep(len(data) / 8000.0)

    def read_exact(self, n):
        data = self.rfile.read(n)
        if len(data) < n:
            raise EOFError
        return data

    def do_POST(self):
        if self.path.startswith("/dev2/dgtalkie.cgi"):
            if "Host" not in self.headers or "Content-Length" not in self.headers:
                return self.send_error(400)
            return self.dgtalk()
        if self.path.startswith("/dev/speaker.cgi") and self.authorized():
            frames = 0
            with open(camera.talk_file, "wb") as out:
                try:
                    while True:
                        header = self.read_exact(40)
                        length = struct.unpack_from("<I", header, 8)[0]
                        payload = self.read_exact(length)
                        out.write(b"".join(struct.pack("<h", ulaw_decode(b)) for b in payload))
                        out.flush()
                        frames += 1
                except (EOFError, ConnectionResetError):
                    pass
            self.log_message("talk: %d audio frames", frames)
            self.close_connection = True
        elif not self.path.startswith("/dev/speaker.cgi"):
            self.send_error(404)

    def dgtalk(self):
        """Two-way talk: a digest challenge, the answer on the same connection (with its Host,
        Content-Length and Authorization headers), then control headers and PCM until the session
        ends. Occupy is answered 200, or 409 while another session holds the talk."""
        self.close_connection = True
        realm = "camera"
        nonce = "".join(random.choice(string.ascii_letters) for _ in range(16))
        self.wfile.write(('HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm="%s", nonce="%s", '
                          'qop="auth"\r\nContent-Type: text/html\r\nContent-Length: 0\r\n\r\n'
                          % (realm, nonce)).encode())
        self.wfile.flush()
        fields = {}
        while True:
            line = self.rfile.readline().decode("latin-1").strip()
            if not line:
                break
            name, _, value = line.partition(":")
            fields[name.strip().lower()] = value.strip()
        answer = fields.get("authorization", "")
        if ("host" not in fields or "content-length" not in fields or not answer.startswith("Digest ")
                or 'realm="%s"' % realm not in answer or 'nonce="%s"' % nonce not in answer):
            self.wfile.write(b"HTTP/1.1 401 Unauthorized\r\n\r\n")
            return
        held, frames = False, 0
        try:
            with open(camera.dgtalk_file, "wb") as out:
                while True:
                    start = self.read_exact(8)
                    header_id, length = struct.unpack("<II", start)
                    header = start + self.read_exact(length - 8)
                    if header_id == DGTALK_ID:
                        code = struct.unpack_from("<I", header, 28)[0]
                        if code == OCCUPY:
                            held = camera.dgtalk_lock.acquire(blocking=False)
                            self.wfile.write(b"HTTP/1.1 200 OK\r\n\r\n" if held else b"HTTP/1.1 409 Conflict\r\n\r\n")
                            self.wfile.flush()
                            if not held:
                                return
                        elif code == END_OF_SESSION:
                            self.wfile.write(b"HTTP/1.1 200 OK\r\n\r\n")
                            self.wfile.flush()
                    else:
                        out.write(self.read_exact(struct.unpack_from("<I", header, 8)[0]))
                        out.flush()
                        frames += 1
        except (EOFError, ConnectionResetError, BrokenPipeError):
            pass
        finally:
            if held:
                camera.dgtalk_lock.release()
            self.log_message("dgtalk: %d audio frames", frames)


def main():
    global camera
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("port", type=int)
    parser.add_argument("user")
    parser.add_argument("password")
    parser.add_argument("--talk-file", default=os.path.join(tempfile.gettempdir(), "ipcam-talk.raw"),
                        help="where the talk's sound goes: 8 kHz, 16 bits little-endian, mono")
    parser.add_argument("--dgtalk-file", default=os.path.join(tempfile.gettempdir(), "ipcam-dgtalk.raw"),
                        help="where the two-way talk's PCM goes")
    args = parser.parse_args()
    camera = Camera(args.user, args.password, args.talk_file, args.dgtalk_file)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("camera: listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
