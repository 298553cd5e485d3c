# Stand-in for the home hub: serves the app's hub paths from home.json, keeps the home's state in memory, answers UDP discovery.
"""Usage: python3 stubs/hub/hub.py [--port 2000] [--udp-port 5555] [--data stubs/hub/home.json]

HTTP on 127.0.0.1:PORT, UDP discovery on 127.0.0.1:UDP_PORT. A request whose Host header starts
with "localhost" is a remote one and must carry a "hag-auth" or "Cookie" header. Each request is
logged on stderr with its method, path, mode and auth header.
"""
import argparse
import base64
import html
import json
import os
import random
import socket
import struct
import sys
import threading
import time
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
ERROR = {"error": "error"}
SUCCESS = "success"
RESEND_SECONDS = 1

state = threading.Condition()  # guards home, version and audio; notified after each change
home = {}
version = 0
audio = {}  # camera id -> bytearray of the G.711 audio received
frame_b64 = ""


def now_human():
    return datetime.now().strftime("%I:%M %p")


def day(days_ago=0):
    return (datetime.now() - timedelta(days=days_ago)).strftime("%Y%m%d")


def day_title(date):
    if date == day(0):
        return "Today"
    if date == day(1):
        return "Yesterday"
    return datetime.strptime(date, "%Y%m%d").strftime("%a, %d %b %Y")


def load(path):
    global home
    with open(path) as f:
        home = json.load(f)
    for i, entry in enumerate(home["history"]):
        entry["id"] = str(i + 1)
        entry["date"] = day(entry.pop("days_ago", 0))
    for cam in home["cameras"].values():
        cam.update(moving="", pan=0, tilt=0, audio_open=False, audio_bytes=0)
        for rec in cam["recordings"]:
            rec["date"] = day(rec.pop("days_ago", 0))


def changed(cat, msg, did="", didx=""):
    """Appends a history entry and wakes the streams. Called with the state lock held."""
    global version
    home["history"].append({"id": str(len(home["history"]) + 1), "date": day(), "cat": cat, "did": did,
                            "didx": didx, "raw_msg": msg, "human_time": now_human()})
    version += 1
    state.notify_all()
    return SUCCESS


def room_of(value):
    """A room is named by its id, or by its quick button ("1_on_off"): the part before "_"."""
    return home["rooms"].get(value.split("_")[0])


def find_device(did):
    for room in home["rooms"].values():
        if did in room["devices"]:
            return room["devices"][did]
        for dev in room["devices"].values():
            if dev["Data"]["ID"] == did:
                return dev
    return None


def set_room_state(rid, on):
    room = home["rooms"][rid]
    room["state"] = "true" if on else "false"
    room["stats"] = {"lastupdated": now_human(), "duration": "0 min"}
    for r in home["rooms"].values():
        for dev in r["devices"].values():
            lights = r is room and dev["Data"].get("Type") == "light"
            if lights or dev["Data"]["ID"] == "hagroomaction" + rid:
                for value in dev["DeviceValues"].values():
                    if value["Type"] in ("1", "45"):
                        value["Value"] = room["state"]


# ---- views: what the lists and streams report -------------------------------------------------

def rooms_view():
    buttons = {}
    for room in home["rooms"].values():
        buttons[room["quick_button"]] = {"name": room["name"], "curr_state": room["state"],
                                         "room": room["quick_button"], "is_scene": room["is_scene"]}
    return {"greetingname": home["greetingname"], "quick_button": buttons, "whoisin": home["whoisin"]}


def room_view(rid):
    room = home["rooms"].get(rid)
    if room is None:
        return ERROR
    triggers = dict(room["triggers"])
    cams = {}
    for cid, cam in home["cameras"].items():
        if cam["room"] == rid:
            cams[cam["didx"]] = {"ui_object": {"name": cam["name"], "id": cid, "typename": cam["typename"]},
                                 "moving": cam["moving"], "pan": cam["pan"], "tilt": cam["tilt"],
                                 "audio_open": cam["audio_open"], "audio_bytes": cam["audio_bytes"]}
    if cams:
        triggers["ip_camera"] = cams
    return {"name": room["name"], "roomstate": room["state"], "roombri": room["roombri"],
            "roomhue": room["roomhue"], "roomsat": room["roomsat"], "roomct": room["roomct"],
            "roomstats": room["stats"], "triggers": triggers, "devices": room["devices"]}


# ---- streams ---------------------------------------------------------------------------------

def sse_start(h):
    h.send_response(200)
    h.send_header("Content-Type", "text/event-stream")
    h.send_header("Cache-Control", "no-cache")
    h.send_header("Connection", "close")
    h.end_headers()


def sse_write(h, text):
    h.wfile.write(text.encode())
    h.wfile.flush()


def stream(h, view):
    """Sends the view at once, again after each change, and every second in between."""
    sse_start(h)
    with state:
        seen, text = version, json.dumps(view())
    try:
        sse_write(h, "data: %s\n\n" % text)
        while True:
            with state:
                state.wait_for(lambda: version != seen, timeout=RESEND_SECONDS)
                seen, text = version, json.dumps(view())
            sse_write(h, "data: %s\n\n" % text)
    except OSError:  # the client went away
        pass


def rooms_stream(h, p):
    return stream(h, rooms_view)


def sse_error(h):
    sse_start(h)
    sse_write(h, "data: %s\n\n" % json.dumps(ERROR))


def room_details_stream(h, p):
    rid = p["id"].split("_")[0]
    if rid not in home["rooms"]:
        return sse_error(h)
    return stream(h, lambda: room_view(rid))


def ipcam_stream(h, p):
    if p["id"] not in home["cameras"]:
        return sse_error(h)
    sse_start(h)
    try:
        while True:
            sse_write(h, "data: data:image/jpeg;base64,%s\n\n" % frame_b64)
            time.sleep(1)
    except OSError:  # the client went away
        pass


# ---- overview, rooms, devices ----------------------------------------------------------------

def server_alive(h, p):
    return SUCCESS


def room_analytics(h, p):
    room = room_of(p["room"])
    if room is None:
        return ERROR
    hour = int(time.time()) // 3600 * 3600
    points = room["analytics"]
    return [{"x": (hour - (len(points) - 1 - i) * 3600) * 1000, "y": y} for i, y in enumerate(points)]


def trigger_quick_button(h, p):
    room = room_of(p["room"])
    if room is None or p["state"] not in ("on", "off"):
        return ERROR
    rid = p["room"].split("_")[0]
    set_room_state(rid, p["state"] == "on")
    if room["is_scene"] == "false":
        msg = "%s turned %s" % (room["name"], p["state"])
    else:
        msg = "%s %s" % (room["name"], "started" if p["state"] == "on" else "stopped")
    return changed("devices", msg, rid)


def trigger_binary_switch(h, p):
    did, didx, value = p["did"], p["didx"], {"on": "true", "off": "false"}.get(p["state"], p["state"])
    dev = find_device(did)
    if dev is None or didx not in dev["DeviceValues"]:
        return ERROR
    if did.startswith("hagroomaction") and did[13:] in home["rooms"]:
        set_room_state(did[13:], value in ("true", "Cool"))
    else:
        dev["DeviceValues"][didx]["Value"] = value
    dev["Data"]["LastActiveEpoch"] = str(int(time.time()))
    return changed("devices", "%s switched to %s" % (dev["Data"]["Name"], value), did, didx)


def trigger_step(h, p):
    did, didx = p["did"], p["didx"]
    dev = find_device(did)
    if dev is None or didx not in dev["DeviceValues"]:
        return ERROR
    value = dev["DeviceValues"][didx]
    value["Value"] = str(int(float(p["state"])))
    dev["Data"]["LastActiveEpoch"] = str(int(time.time()))
    what = {"31": "hue", "32": "saturation"}.get(value["Type"], "brightness")
    return changed("devices", "%s %s set to %s" % (dev["Data"]["Name"], what, value["Value"]), did, didx)


def trigger_speed(h, p):
    did, didx = p["did"], p["didx"]
    dev = find_device(did)
    if dev is None or didx not in dev["DeviceValues"]:
        return ERROR
    dev["DeviceValues"][didx]["SpeedValue"] = str(int(float(p["speed"])))
    dev["Data"]["LastActiveEpoch"] = str(int(time.time()))
    unit = " degrees" if p.get("cat") == "ac" else ""
    return changed("devices", "%s set to %s%s" % (dev["Data"]["Name"], p["speed"], unit), did, didx)


def room_item(item):
    """"3_on_off-hue-120" -> (room id, "hue", "120")."""
    head, kind, value = item.rsplit("-", 2)
    return head.split("_")[0], kind, str(int(float(value)))


def trigger_dim_control(h, p):
    rid, kind, value = room_item(p["item"])
    if rid not in home["rooms"] or kind != "2":
        return ERROR
    home["rooms"][rid]["roombri"] = value
    return changed("devices", "%s brightness set to %s %%" % (home["rooms"][rid]["name"], value), rid)


def trigger_color_control(h, p):
    rid, kind, value = room_item(p["item"])
    if rid not in home["rooms"] or kind not in ("ct", "hue", "sat"):
        return ERROR
    home["rooms"][rid]["room" + kind] = value
    names = {"ct": "colour temperature", "hue": "hue", "sat": "saturation"}
    return changed("devices", "%s %s set to %s" % (home["rooms"][rid]["name"], names[kind], value), rid)


def tv_apps(h, p):
    return home["tvapps"].get(p["did"], ERROR)


def trigger_tv_rc(h, p):
    did, didx, command = p["did"], p["didx"], p["command"]
    dev = find_device(did)
    if dev is None or "TvState" not in dev or didx not in dev["DeviceValues"]:
        return ERROR
    tv, power = dev["TvState"], dev["DeviceValues"][didx]
    if command == "power":
        power["Value"] = "false" if power["Value"] == "true" else "true"
    elif command in ("volup", "voldown"):
        tv["volume"] = max(0, min(100, tv["volume"] + (1 if command == "volup" else -1)))
    elif command == "mute":
        tv["muted"] = not tv["muted"]
    elif command.startswith("app_"):
        tv["app"] = command
    tv["last_key"] = command
    dev["Data"]["LastActiveEpoch"] = str(int(time.time()))
    return changed("devices", "%s remote: %s" % (dev["Data"]["Name"], command), did, didx)


def igloo_lock_code(h, p):
    dev = find_device(p["did"])
    if dev is None or dev["Data"].get("Type") != "lock":
        return ERROR
    code = "%06d" % random.randrange(1000000)
    name = p.get("name", "")
    dev.setdefault("LockCodes", []).append({"name": name, "code": code, "created": now_human()})
    changed("devices", "%s: access code made for %s" % (dev["Data"]["Name"], name), dev["Data"]["ID"])
    return {"code": code, "template": "Hi %s, your access code for the %s is " % (name, dev["Data"]["Name"])}


# ---- automations -----------------------------------------------------------------------------

def automations(h, p):
    out = {"rooms": {}, "scenes": {}, "routines": {}}
    for aid, auto in home["automations"].items():
        out[auto["type"] + "s"][aid] = {"id": aid, "name": auto["name"], "enabled": auto["enabled"]}
    return out


def room_automation(h, p):
    aid = p["id"].split("_")[0]
    if aid in home["automations"]:
        return home["automations"][aid]
    if aid in home["rooms"]:  # a room whose automation was deleted, or never made
        room = home["rooms"][aid]
        return {"name": room["name"], "type": "room" if room["is_scene"] == "false" else "scene",
                "enabled": "false", "triggers": {}, "devices": {}}
    return ERROR


def enable_room(h, p):
    aid = p["roomid"]
    if aid not in home["automations"]:
        if aid not in home["rooms"]:
            return ERROR
        home["automations"][aid] = room_automation(h, {"id": aid})
    home["automations"][aid]["enabled"] = "true" if p["enabled"] == "1" else "false"
    name = home["automations"][aid]["name"]
    return changed("system", "Automation %s %s" % (name, "enabled" if p["enabled"] == "1" else "disabled"), aid)


def delete_room(h, p):
    auto = home["automations"].pop(p["roomid"], None)
    if auto is None:
        return ERROR
    return changed("system", "Automation %s deleted" % auto["name"], p["roomid"])


# ---- settings --------------------------------------------------------------------------------

def settings(h, p):
    base = "http://" + h.headers.get("Host", "127.0.0.1")
    out = dict(home["settings"])
    out["plan_url"] = base + out["plan_url"]
    out["account_url"] = base + out["account_url"]
    return out


def adjust_volume(h, p):
    vol = int(float(p["vol"]))
    if not 0 <= vol <= 100:
        return ERROR
    home["settings"]["speaker"]["volume"] = str(vol)
    return changed("system", "Speaker volume set to %d %%" % vol)


def save_device_token(h, p):
    token = p.get("devicetoken", "")
    if not token:
        return ERROR
    if token not in home["settings"]["fcm_devicetokens"]:
        home["settings"]["fcm_devicetokens"].append(token)
    return changed("system", "Push notifications turned on for a phone")


def delete_device_token(h, p):
    token = p.get("devicetoken", "")
    if token in home["settings"]["fcm_devicetokens"]:
        home["settings"]["fcm_devicetokens"].remove(token)
    return changed("system", "Push notifications turned off for a phone")


def voice_commands(h, p):
    return home["voicecommands"]


# ---- history ---------------------------------------------------------------------------------

def recent_activities(h, p):
    cat, date, did = p["cat"].lower(), p["historydate"], p.get("did")
    items = [e for e in home["history"]
             if e["cat"] == cat and e["date"] == date and (not did or e.get("did") == did)]
    items.sort(key=lambda e: (datetime.strptime(e["human_time"], "%I:%M %p"), int(e["id"])), reverse=True)
    keys = ("id", "raw_msg", "human_time", "mail_email", "mail_body", "mail_subject")
    if not items:
        return {"activities": {}}
    return {"activities": {date: [{k: e[k] for k in keys if k in e} for e in items]}}


def history_dates(h, p):
    dates = sorted({e["date"] for e in home["history"]} | {day()}, reverse=True)
    return [{"id": d, "descr": day_title(d)} for d in dates]


# ---- cameras ---------------------------------------------------------------------------------

def camera(p):
    return home["cameras"].get(p.get("id", ""))


def ipcam_history(h, p):
    cam = camera(p)
    if cam is None:
        return ERROR
    dates = sorted({r["date"] for r in cam["recordings"]}, reverse=True)
    date = p.get("date") or (dates[0] if dates else "")
    if date == "last3":
        chosen = [r for r in cam["recordings"] if r["date"] >= day(2)]
    else:
        chosen = [r for r in cam["recordings"] if r["date"] == date]
    return {"filterdates": dates, "filterdatetitles": [day_title(d) for d in dates],
            "activities": [{"filename": r["filename"], "time": r["time"],
                            "imagedata": "data:image/jpeg;base64," + frame_b64} for r in chosen]}


def ipcam_video(h, p):
    cam = camera(p)
    if cam is None or p.get("filename") not in [r["filename"] for r in cam["recordings"]]:
        return ERROR
    # A placeholder recording: an MP4 "ftyp" box and a "free" box naming the file.
    name = p["filename"].encode()
    data = struct.pack(">I4s4sI8s", 24, b"ftyp", b"isom", 512, b"isommp41") + struct.pack(">I4s", 8 + len(name), b"free") + name
    return data, "video/mp4"


def cam_rtsp_stream(h, p):
    if camera(p) is None:
        return ERROR
    return {"url": "rtsp://127.0.0.1:8554/" + p["id"]}


def snapshot(h, p):
    if camera(p) is None:
        return ERROR
    return "data:image/jpeg;base64," + frame_b64


def move_ipcam(h, p):
    cam = camera(p)
    if cam is None or p.get("dir") not in ("Up", "Down", "Left", "Right"):
        return ERROR
    cam["moving"] = p["dir"]
    cam["pan"] += {"Left": -1, "Right": 1}.get(p["dir"], 0)
    cam["tilt"] += {"Down": -1, "Up": 1}.get(p["dir"], 0)
    return changed("devices", "%s moved %s" % (cam["name"], p["dir"]), p["id"])


def stop_move_ipcam(h, p):
    cam = camera(p)
    if cam is None:
        return ERROR
    cam["moving"] = ""
    return changed("devices", "%s stopped moving" % cam["name"], p["id"])


def open_cam_audio(h, p):
    cam = camera(p)
    if cam is None:
        return ERROR
    cam["audio_open"] = True
    return changed("devices", "%s two-way audio opened" % cam["name"], p["id"])


def close_cam_audio(h, p):
    cam = camera(p)
    if cam is None:
        return ERROR
    cam["audio_open"] = False
    return changed("devices", "%s two-way audio closed" % cam["name"], p["id"])


def send_cam_audio(h, p):
    cam = camera(p)
    if cam is None:
        return ERROR
    audio.setdefault(p["id"], bytearray()).extend(h.body)
    cam["audio_bytes"] = len(audio[p["id"]])
    return changed("devices", "%s received %d bytes of audio" % (cam["name"], len(h.body)), p["id"])


# ---- web pages -------------------------------------------------------------------------------

def page(title, lines):
    items = "".join("<li>%s</li>" % html.escape(line) for line in lines)
    return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head>"
            "<body><h1>%s</h1><ul>%s</ul></body></html>" % (html.escape(title), html.escape(title), items)), "text/html; charset=utf-8"


def event_page(h, p):
    kind, aid = p.get("type", ""), p.get("id", "")
    if aid in home["automations"]:
        auto = home["automations"][aid]
        return page("Edit %s: %s" % (kind, auto["name"]), ["Enabled: " + auto["enabled"]])
    return page("New %s" % kind, ["Give it a name, then pick its devices on the hub."])


def floorplan_page(h, p):
    return page("Floor plan", ["%s: %s" % (r["name"], "on" if r["state"] == "true" else "off")
                               for r in home["rooms"].values() if r["is_scene"] == "false"])


def login_page(h, p):
    body, ctype = page("Signed in to " + home["hub"]["name"], ["This phone may now use the hub."])
    return body, ctype, [("Set-Cookie", "AuthToken=%032x; Path=/" % random.getrandbits(128))]


def settings_page(h, p):
    s = home["settings"]
    if p.get("page") == "plan":
        return page("Plan", [s["plan"]])
    if p.get("page") == "account":
        return page("Account", [home["hub"]["name"], "Greeting: " + s["speaker"]["greeting"]])
    return page("Hub settings", ["Version " + s["version"], "Speaker volume " + s["speaker"]["volume"] + " %",
                                 "Local address " + s["local_url"]])


STREAMS = {
    "/getroomsstream": rooms_stream,
    "/getroomdetailsstream": room_details_stream,
    "/getipcamstream": ipcam_stream,
}

PATHS = {
    "/getserveralive": server_alive,
    "/getroomanalytics": room_analytics,
    "/triggerquickbutton": trigger_quick_button,
    "/triggerbinaryswitch": trigger_binary_switch,
    "/triggerstep": trigger_step,
    "/triggerspeed": trigger_speed,
    "/triggerdimcontrol": trigger_dim_control,
    "/triggercolorcontrol": trigger_color_control,
    "/gettvappslist": tv_apps,
    "/triggertvrc": trigger_tv_rc,
    "/createigloohomelockcode": igloo_lock_code,
    "/getautomations": automations,
    "/getroomautomation": room_automation,
    "/enableRoom": enable_room,
    "/deleteRoom": delete_room,
    "/getsettings": settings,
    "/adjustvolume": adjust_volume,
    "/saveapndevicetoken": save_device_token,
    "/deleteapndevicetoken": delete_device_token,
    "/getvoicecommands": voice_commands,
    "/getrecentactivities": recent_activities,
    "/gethistorydates": history_dates,
    "/getipcamhistory": ipcam_history,
    "/getipcamvideo": ipcam_video,
    "/getcamrstpstream": cam_rtsp_stream,
    "/snapshot": snapshot,
    "/moveipcam": move_ipcam,
    "/stopmoveipcam": stop_move_ipcam,
    "/opencamaudio": open_cam_audio,
    "/closecamaudio": close_cam_audio,
    "/sendcamaudio": send_cam_audio,
    "/event": event_page,
    "/floorplan": floorplan_page,
    "/login": login_page,
    "/settings": settings_page,
}


class Hub(BaseHTTPRequestHandler):
    server_version = "HubStandIn/1.0"

    def do_GET(self):
        url = urlparse(self.path)
        params = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        self.body = self.read_body()
        if self.body and (self.headers.get("Content-Type") or "").startswith("application/json"):
            try:
                posted = json.loads(self.body)
                params.update({k: v if isinstance(v, (dict, list, str)) else json.dumps(v) for k, v in posted.items()})
            except (ValueError, AttributeError):
                pass
        remote = (self.headers.get("Host") or "").lower().startswith("localhost")
        auth = next(("%s: %s" % (k, self.headers[k]) for k in ("hag-auth", "Cookie") if self.headers.get(k)), "none")
        sys.stderr.write("%s %s %s auth=%s\n" % (self.command, self.path, "remote" if remote else "local", auth))
        if remote and auth == "none":
            return sse_error(self) if url.path in STREAMS else self.reply(ERROR)
        if url.path in STREAMS:
            try:
                return STREAMS[url.path](self, params)
            except KeyError:
                return sse_error(self)
        if url.path not in PATHS:
            return self.reply(ERROR, 404)
        try:
            with state:
                result = PATHS[url.path](self, params)
        except (KeyError, ValueError):
            result = ERROR
        if not isinstance(result, tuple):
            result = (result,)
        self.reply(result[0], ctype=result[1] if len(result) > 1 else None, headers=result[2] if len(result) > 2 else ())

    do_POST = do_GET

    def read_body(self):
        if self.headers.get("Content-Length"):
            return self.rfile.read(int(self.headers["Content-Length"]))
        data = bytearray()
        if (self.headers.get("Transfer-Encoding") or "").lower() == "chunked":
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                data.extend(self.rfile.read(size))
                self.rfile.readline()
                if size == 0:
                    break
        return bytes(data)

    def reply(self, body, status=200, ctype=None, headers=()):
        if isinstance(body, (dict, list)):
            body, ctype = json.dumps(body), "application/json"
        if isinstance(body, str):
            body, ctype = body.encode(), ctype or "text/plain; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Connection", "close")  # HTTP/1.0: the app's clients must not reuse it
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        pass


def discovery(port):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("127.0.0.1", port))
    answer = json.dumps({"id": home["hub"]["id"], "name": home["hub"]["name"]}).encode()
    while True:
        data, sender = sock.recvfrom(2048)
        sys.stderr.write("UDP %r from %s:%d\n" % (data, sender[0], sender[1]))
        if data.strip() == b"discover":
            sock.sendto(answer, sender)


def main():
    global frame_b64
    parser = argparse.ArgumentParser(description="Stand-in for the home hub")
    parser.add_argument("--port", type=int, default=2000)
    parser.add_argument("--udp-port", type=int, default=5555)
    parser.add_argument("--data", default=os.path.join(HERE, "home.json"))
    args = parser.parse_args()
    load(args.data)
    with open(os.path.join(HERE, "frame.jpg"), "rb") as f:
        frame_b64 = base64.b64encode(f.read()).decode()
    threading.Thread(target=discovery, args=(args.udp_port,), daemon=True).start()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Hub)
    server.daemon_threads = True
    sys.stderr.write("hub stand-in: http://127.0.0.1:%d, discovery udp 127.0.0.1:%d, data %s\n"
                     % (args.port, args.udp_port, args.data))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
