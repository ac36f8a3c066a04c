-- Stand-in for the SDK's XMPP server: Debian's prosody on 127.0.0.1 with our module
-- (mod_sdk_server.lua). prosody.sh sets the environment this file reads:
--   SDK_PROSODY_DIR  this folder (absolute), SDK_PROSODY_RUN  data and log folder,
--   SDK_XMPP_PORT    c2s port, SDK_XMPP_DOMAIN  the virtual host (default "localhost").

local domain = ENV_SDK_XMPP_DOMAIN or "localhost"

run_as_root = true
pidfile = ENV_SDK_PROSODY_RUN .. "/prosody.pid"
data_path = ENV_SDK_PROSODY_RUN .. "/data"
plugin_paths = { ENV_SDK_PROSODY_DIR }
certificates = ENV_SDK_PROSODY_RUN .. "/certs"
log = { info = ENV_SDK_PROSODY_RUN .. "/prosody.log"; error = ENV_SDK_PROSODY_RUN .. "/prosody.err" }

interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_SDK_XMPP_PORT) }
c2s_require_encryption = false
s2s_ports = { }
modules_disabled = { "s2s"; "tls" }

authentication = "internal_hashed"
storage = "internal"
allow_registration = true
additional_registration_fields = { "name"; "email" }

modules_enabled = {
    "roster"; "saslauth"; "disco"; "register"; "vcard"; "private"; "ping"; "offline"; "sdk_server";
    "announce";
}

-- The server's announcer, an admin account that mod_sdk_server makes at start. A message it sends
-- to <domain>/announce/online (prosody's mod_announce) reaches every signed-in user; a new group
-- photo goes out as <groupphoto xmlns="urn:xmpp:toktv:groupphoto" url="<the picture's address>"
-- hasSound="true|false" sound="<a sound, optional>" hasVibration="true|false"/> in it.
sdk_announcer = { username = "announcer"; password = "announce" };
admins = { "announcer@" .. domain };

-- The Facebook accounts the sign-in stand-in knows, by access token.
sdk_facebook_users = {
    ["fb-token-ann"] = { id = "100001"; name = "Ann Facebook"; email = "ann.fb@example.com" };
    ["fb-token-bob"] = { id = "100002"; name = "Bob Facebook"; email = "bob.fb@example.com" };
}

-- Service ids the server issues access tokens for (TokTv.requestAccessTokenForService).
sdk_services = { "stats"; "shop" }

-- The notification switches of the Me screen.
sdk_notification_settings = {
    { key = "friend_requests"; label = "Friend requests"; default = true };
    { key = "messages"; label = "New messages"; default = true };
    { key = "calls"; label = "Incoming calls"; default = true };
    { key = "news"; label = "News and offers"; default = false };
}

-- The VFC rooms the server holds (mod_sdk_server makes them on the muc component at start).
sdk_vfc_rooms = {
    { id = "vfc-final"; name = "Final night"; description = "Everyone watching the final" };
    { id = "vfc-studio"; name = "Studio"; description = "Talk with the studio" };
}

VirtualHost (domain)

Component ("conference." .. domain) "muc"
    restrict_room_creation = false
