# GStreamer RTSP server for the tests (Debian: python3-gi, gir1.2-gst-rtsp-server-1.0).
# Run with /usr/bin/python3:  rtsp-server.py PORT [none|basic|digest] [LIFETIME_SECONDS] [/mount=launch ...]
# Listens on 127.0.0.1:PORT, prints "serving PORT AUTH" once attached, quits after LIFETIME seconds.
# Credentials for basic/digest: user / pass. Extra "/mount=launch" arguments add or replace mounts;
# "--session-timeout=N" gives sessions an N second timeout (Session: ...;timeout=N) instead of 60.
import sys, gi
gi.require_version('Gst', '1.0'); gi.require_version('GstRtspServer', '1.0'); gi.require_version('GstRtsp', '1.0')
from gi.repository import Gst, GstRtspServer, GstRtsp, GLib

VIDEO = "videotestsrc is-live=true ! video/x-raw,format=I420,width=320,height=240,framerate=15/1"
H264 = VIDEO + " ! x264enc tune=zerolatency key-int-max=15 ! rtph264pay name=pay0 pt=96 config-interval=1"
PCMA = "audiotestsrc is-live=true ! audioconvert ! audioresample ! alawenc ! rtppcmapay name=pay1 pt=8"
MOUNTS = {
    "/test": "( " + H264 + " " + PCMA + " )",
    "/h264": "( " + H264 + " )",
    "/mjpeg": "( videotestsrc is-live=true ! video/x-raw,format=I420,width=160,height=120,framerate=10/1 ! jpegenc quality=60"
              " ! rtpjpegpay name=pay0 pt=26 )",
    "/ts": "( " + VIDEO + " ! x264enc tune=zerolatency key-int-max=15 ! mpegtsmux ! rtpmp2tpay name=pay0 pt=33 )",
}
RECORD_MOUNTS = {"/rec": "( decodebin name=depay0 ! fakesink )"}

Gst.init(None)
port = sys.argv[1] if len(sys.argv) > 1 else "8554"
auth_mode = sys.argv[2] if len(sys.argv) > 2 else "none"
lifetime = int(sys.argv[3]) if len(sys.argv) > 3 else 60
session_timeout = None
for extra in sys.argv[4:]:
    if extra.startswith("--session-timeout="):
        session_timeout = int(extra.split("=", 1)[1])
        continue
    mount, launch = extra.split("=", 1)
    (RECORD_MOUNTS if mount.startswith("/rec") else MOUNTS)[mount] = launch

server = GstRtspServer.RTSPServer()
server.set_address("127.0.0.1"); server.set_service(port)
mounts = server.get_mount_points()
factories = []
for path, launch in list(MOUNTS.items()) + list(RECORD_MOUNTS.items()):
    f = GstRtspServer.RTSPMediaFactory()
    if path in RECORD_MOUNTS:
        f.set_transport_mode(GstRtspServer.RTSPTransportMode.RECORD)
    else:
        f.set_shared(True)
    f.set_launch(launch)
    mounts.add_factory(path, f)
    factories.append(f)

if auth_mode != "none":
    auth = GstRtspServer.RTSPAuth()
    tok = GstRtspServer.RTSPToken(); tok.set_string("media.factory.role", "user")
    if auth_mode == "digest":
        auth.set_supported_methods(GstRtsp.RTSPAuthMethod.DIGEST)
        auth.add_digest("user", "pass", tok)
    else:
        auth.add_basic(GstRtspServer.RTSPAuth.make_basic("user", "pass"), tok)
    server.set_auth(auth)
    for f in factories:
        perms = GstRtspServer.RTSPPermissions()
        perms.add_role("user")
        perms.add_permission_for_role("user", "media.factory.access", True)
        perms.add_permission_for_role("user", "media.factory.construct", True)
        f.set_permissions(perms)

if session_timeout is not None:
    server.connect("client-connected",
                   lambda srv, client: client.connect("new-session", lambda c, session: session.set_timeout(session_timeout)))

if server.attach(None) == 0:
    sys.exit("cannot listen on 127.0.0.1:" + port)
print("serving", port, auth_mode, flush=True)
loop = GLib.MainLoop()
GLib.timeout_add_seconds(lifetime, loop.quit)
loop.run()
