#!/usr/bin/env python3
"""Stand-in for the Ivrit app's server, for local runs and tests (loopback, Python 3.11 stdlib only).

Real: single-use pairing codes (several per learner, printed at start) -> token and learner id;
capabilities; the profile stored and deleted; attempt sync (stored by id, acknowledged, paged by
cursor with `more`); the content pack = the app's own assets/core.json with version + 1, its
manifest (size, sha256) and its clips from assets/audio/.
Stand-ins (the real ones are an AI model, a speech recogniser and a voice): the teacher reply is
built from the turn (scenario turns are "accepted" when they share a word with an accepted answer
of that step); the transcript text is the --transcript given at start (it cannot hear), its
confidence follows the WAV's length; synthesis returns a quiet tone whose length follows the text.
State is in memory only.

  python3 stubs/server.py --port 8000 [--host 127.0.0.1] [--codes 3] [--transcript "שלום"]
                          [--pack PATH/core.json] [--version N]   (clips: PATH/audio/ID.mp3)
"""
import argparse, hashlib, io, json, math, re, secrets, struct, sys, threading, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import urlsplit

ATTEMPT_KEYS = ("id", "session_id", "item_id", "pack_version", "occurred_at", "skill", "exercise_type", "correct")
PAGE, MAX_BODY = 100, 20_000_000


class Fail(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


class State:
    def __init__(self, pack_path, version, codes, transcript):
        pack = json.loads(Path(pack_path).read_text(encoding="utf-8"))
        pack["version"] = version if version is not None else int(pack["version"]) + 1
        self.pack, self.audio_dir, self.transcript = pack, Path(pack_path).parent / "audio", transcript
        self.content = json.dumps(pack, ensure_ascii=False, separators=(",", ":")).encode("utf-8")
        self.manifest = {"version": pack["version"], "sha256": hashlib.sha256(self.content).hexdigest(),
                         "size": len(self.content), "audio": pack["audio"]}
        self.lock = threading.Lock()
        learner = "learner-" + secrets.token_hex(6)
        self.codes = {secrets.token_hex(8): learner for _ in range(codes)}  # unused code -> learner
        self.tokens = {}    # token -> learner
        self.learners = {}  # learner -> {"profile": dict, "seen": {id: seq}, "log": [(seq, attempt)]}
        self.seq = 0

    def record(self, learner):  # call with the lock held
        return self.learners.setdefault(learner, {"profile": {}, "seen": {}, "log": []})

    def clip_problems(self):
        for cid, info in self.pack["audio"].items():
            f = self.audio_dir / f"{cid}.mp3"
            if not f.is_file():
                yield f"missing clip {f}"
            elif f.stat().st_size != info["size"] or hashlib.sha256(f.read_bytes()).hexdigest() != info["sha256"]:
                yield f"clip {f} differs from the pack's audio map"


def words(text):
    """Normalised words: niqqud/cantillation stripped, lowercased, split on non-letters."""
    return re.findall(r"[^\W\d_]+", re.sub("[\u0591-\u05C7]", "", text).lower())


def teacher_reply(state, turn):
    text, track, mode = turn["text"], turn["track"], turn["mode"]
    hebrew = [w for w in re.findall(r"[\u0590-\u05FF\uFB1D-\uFB4F]+", text) if re.search("[\u05D0-\u05EA]", w)]
    count = len(words(text))
    reply = "שמעתי: " + " ".join(hebrew) + ". יפה מאוד!" if hebrew else "בוא נכתוב משפט קצר בעברית."
    correction = "" if hebrew or not text.strip() else "כדאי לכתוב בעברית."
    explanation = f"هذا ردّ تجريبي من الخادم البديل للوضع «{mode}» في مسار «{track}»؛ عدد الكلمات: {count}."
    exercise = f"اكتب جملة أخرى في مسار «{track}» تستخدم كلمة «{hebrew[-1]}»." if hebrew \
        else "اكتب جملة قصيرة بالعبرية عن يومك."
    evaluation = "none"
    if mode == "scenario" and turn.get("scenario_id"):
        scenario = next((s for s in state.pack.get("scenarios", []) if s.get("id") == turn["scenario_id"]), None)
        objective = turn.get("objective", 0)
        if scenario is None or not isinstance(objective, int) or not 0 <= objective < len(scenario["steps"]):
            raise Fail(400, "unknown scenario or step")
        step = scenario["steps"][objective]
        said = set(words(text))
        accepted = any(said & set(words(a)) for a in step["accepted"])
        evaluation = "accepted" if accepted else "needs_work"
        example = step["accepted"][0] if step["accepted"] else ""
        reply = text if accepted else example
        correction = "" if accepted else example
        explanation = f"الخطوة «{step['objective']}»: " + ("ردّك مقبول. " if accepted else "ردّك لا يحقّق المطلوب بعد. ") \
            + f"(الوضع «{mode}»، مسار «{track}»، عدد الكلمات: {count})"
        exercise = "انتقل إلى الخطوة التالية." if accepted else "أعد المحاولة مستعينًا بالمثال."
    return {"reply_he": reply, "explanation_ar": explanation, "correction_he": correction,
            "next_exercise_ar": exercise, "session_id": turn.get("session_id") or "session-" + secrets.token_hex(6),
            "evaluation": evaluation}


def form_part(body, content_type, name):
    m = re.search(r'boundary="?([^";]+)"?', content_type)
    if not content_type.lower().startswith("multipart/form-data") or not m:
        return None
    for part in body.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, sep, data = part.partition(b"\r\n\r\n")
        if sep and re.search(rb';\s*name="' + re.escape(name.encode()) + b'"', head, re.I):
            return data[:-2] if data.endswith(b"\r\n") else data
    return None


def wav_seconds(data):
    """Length of a RIFF/WAVE in seconds (from the fmt byte rate and data size), None if not a WAV."""
    if len(data) < 12 or data[:4] != b"RIFF" or data[8:12] != b"WAVE":
        return None
    pos, rate, size = 12, 0, 0
    while pos + 8 <= len(data):
        cid, n = data[pos:pos + 4], struct.unpack("<I", data[pos + 4:pos + 8])[0]
        if cid == b"fmt " and n >= 16 and pos + 20 <= len(data):
            rate = struct.unpack("<I", data[pos + 16:pos + 20])[0]
        elif cid == b"data":
            size = min(n, len(data) - pos - 8)
        pos += 8 + n + (n & 1)
    return size / rate if rate else None


def tone(text):
    """16 kHz mono 16-bit WAV: a quiet 440 Hz tone, 80 ms per character (0.3 s to 60 s)."""
    rate, seconds = 16000, min(60.0, max(0.3, 0.08 * len(text)))
    n = int(rate * seconds)
    samples = [int(2000 * math.sin(2 * math.pi * 440 * i / rate)) for i in range(n)]
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1), w.setsampwidth(2), w.setframerate(rate)
        w.writeframes(struct.pack(f"<{n}h", *samples))
    return out.getvalue()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    state: State = None


    def send(self, status, body=b"", ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self):
        try:
            length = int(self.headers.get("Content-Length") or 0)
            if length > MAX_BODY or "chunked" in self.headers.get("Transfer-Encoding", "").lower():
                self.close_connection = True
                raise Fail(413, "body too large or without Content-Length")
            self.body = self.rfile.read(length)
            status, body, *ctype = self.route(self.command, urlsplit(self.path).path)
            self.send(status, body, *ctype)
        except Fail as e:
            self.send(e.status, {"error": str(e)})
        except ValueError:
            self.send(400, {"error": "bad request"})
        except Exception as e:  # a bug in the stand-in: say so instead of dropping the connection
            self.log_error("error: %r", e)
            self.send(500, {"error": "server error"})

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def json_body(self, *required):
        try:
            data = json.loads(self.body.decode("utf-8"))
        except (UnicodeDecodeError, json.JSONDecodeError):
            raise Fail(400, "bad JSON")
        if not isinstance(data, dict) or any(k not in data for k in required):
            raise Fail(400, "expected a JSON object with " + ", ".join(required))
        return data

    def learner(self):
        auth = self.headers.get("Authorization", "")
        learner = self.state.tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
        if learner is None:
            raise Fail(401, "bad or missing token")
        return learner

    def route(self, method, path):
        s = self.state
        if method == "GET" and path == "/api/v1/capabilities":
            return 200, {"teacher": True, "transcription": True, "speech": True}
        if method == "GET" and path == "/api/v1/packs/core":
            return 200, s.manifest
        if method == "GET" and path == "/api/v1/packs/core/content":
            return 200, s.content
        m = re.fullmatch(r"/api/v1/packs/core/audio/([a-z0-9][a-z0-9-]{0,79})\.mp3", path)
        if method == "GET" and m:
            clip = s.audio_dir / f"{m.group(1)}.mp3"
            if m.group(1) not in s.pack["audio"] or not clip.is_file():
                raise Fail(404, "unknown clip")
            return 200, clip.read_bytes(), "audio/mpeg"
        if method == "POST" and path == "/api/v1/devices/pair":
            req = self.json_body("code", "preferences")
            if not isinstance(req["preferences"], dict):
                raise Fail(400, "preferences must be an object")
            with s.lock:
                learner = s.codes.pop(req["code"], None) if isinstance(req["code"], str) else None
                if learner is None:
                    raise Fail(401, "unknown or used code")
                token = secrets.token_urlsafe(32)
                s.tokens[token] = learner
                s.record(learner)["profile"] = req["preferences"]
            return 200, {"learner_id": learner, "token": token}
        if path == "/api/v1/profile" and method in ("PUT", "DELETE"):
            learner = self.learner()
            profile = self.json_body() if method == "PUT" else None
            with s.lock:
                if method == "PUT":
                    s.record(learner)["profile"] = profile
                    return 200, profile
                s.learners.pop(learner, None)
                s.tokens = {t: l for t, l in s.tokens.items() if l != learner}
                s.codes = {c: l for c, l in s.codes.items() if l != learner}
            return 200, {"deleted": learner}
        if method == "POST" and path == "/api/v1/attempts/sync":
            learner = self.learner()
            req = self.json_body("cursor", "attempts")
            cursor, attempts = req["cursor"], req["attempts"]
            if type(cursor) is not int or cursor < 0 or not isinstance(attempts, list) or not all(
                    isinstance(a, dict) and all(k in a for k in ATTEMPT_KEYS) and isinstance(a["id"], str)
                    for a in attempts):
                raise Fail(400, "bad cursor or attempt")
            with s.lock:
                data = s.record(learner)
                for a in attempts:
                    if a["id"] not in data["seen"]:
                        s.seq += 1
                        data["seen"][a["id"]] = s.seq
                        data["log"].append((s.seq, a))
                after = [(q, a) for q, a in data["log"] if q > cursor]
            page = after[:PAGE]
            return 200, {"cursor": page[-1][0] if page else cursor, "more": len(after) > PAGE,
                         "acknowledged": [a["id"] for a in attempts], "attempts": [a for _, a in page]}
        if method == "POST" and path == "/api/v1/teacher/turn":
            self.learner()
            turn = self.json_body("text", "track", "mode")
            if not all(isinstance(turn[k], str) for k in ("text", "track", "mode")):
                raise Fail(400, "text, track and mode must be strings")
            return 200, teacher_reply(s, turn)
        if method == "POST" and path == "/api/v1/speech/transcribe":
            self.learner()
            audio = form_part(self.body, self.headers.get("Content-Type", ""), "audio")
            seconds = wav_seconds(audio) if audio is not None else None
            if seconds is None:
                raise Fail(400, "expected a multipart part \"audio\" holding a WAV")
            return 200, {"text": s.transcript, "confidence": round(min(0.99, 0.5 + seconds / 10), 2),
                         "provider": "stand-in"}
        if method == "POST" and path == "/api/v1/speech/synthesize":
            self.learner()
            req = self.json_body("text", "language")
            if not isinstance(req["text"], str) or not isinstance(req["language"], str):
                raise Fail(400, "text and language must be strings")
            return 200, tone(req["text"]), "audio/wav"
        raise Fail(404, "no such route")


def main():
    here = Path(__file__).resolve().parent
    p = argparse.ArgumentParser(description="Stand-in for the Ivrit app's server (loopback).")
    p.add_argument("--port", type=int, default=8000)
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--codes", type=int, default=3, help="single-use pairing codes, all for one learner")
    p.add_argument("--transcript", default="שלום", help="text every transcription returns")
    p.add_argument("--pack", default=str(here.parent / "src/main/assets/core.json"))
    p.add_argument("--version", type=int, help="served pack version (default: bundled + 1)")
    args = p.parse_args()
    try:
        Handler.state = state = State(args.pack, args.version, max(1, args.codes), args.transcript)
    except (OSError, ValueError, KeyError, TypeError) as e:
        sys.exit(f"cannot load the pack {args.pack}: {e!r}")
    for problem in state.clip_problems():
        print("warning:", problem, file=sys.stderr)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print(f"serving pack version {state.manifest['version']} ({state.manifest['size']} bytes) "
          f"at http://{args.host}:{server.server_address[1]}", flush=True)
    for code, learner in state.codes.items():
        print(f"pairing code: {code}  (learner {learner})", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
