-- Stand-in for the SDK server's own requests (the part of the real server that is not plain XMPP).
-- Loaded by our prosody (prosody.cfg.lua). Every request is an IQ with a <query/> child in one of
-- the urn:x-sdk:* namespaces that tv.tok.xmpp.SdkIq names; answers are built from prosody's own
-- stored accounts (usermanager, the account_details store that registration fills) and the
-- module's stores below. Nothing is canned: unknown users, tokens and services get XMPP errors.

local st = require "util.stanza";
local usermanager = require "core.usermanager";
local uuid = require "util.uuid".generate;
local sha1 = require "util.hashes".sha1;
local nodeprep = require "util.encodings".stringprep.nodeprep;
local jid_escape = require "util.jid".escape;

local host = module.host;

local account_details = module:open_store("account_details");
local password_resets = module:open_store("sdk_password_resets");
local notification_store = module:open_store("sdk_notification_settings");
local device_tokens = module:open_store("sdk_device_tokens");
local locations = module:open_store("sdk_locations");
local contacts_store = module:open_store("sdk_contacts");
local service_tokens = module:open_store("sdk_service_tokens");
local ad_log = module:open_store("sdk_ad_log");
local variables = module:open_store("sdk_custom_variables");

-- The accounts the Facebook stand-in knows: access token -> { id, name, email }.
local facebook_users = module:get_option("sdk_facebook_users", {});
-- Service ids the server issues access tokens for.
local known_services = module:get_option_set("sdk_services", {});
-- Notification switches every user has, with their labels and initial values.
local notification_defaults = module:get_option("sdk_notification_settings", {});

local function details_of(username)
	return account_details:get(username) or {};
end

local function user_element(username)
	local details = details_of(username);
	return st.stanza("user", { username = username, name = details.name, email = details.email });
end

local function find_by_email(email)
	if not email or email == "" then return nil; end
	email = email:lower();
	for username in usermanager.users(host) do
		local details = account_details:get(username);
		if details and details.email and details.email:lower() == email then
			return username;
		end
	end
	return nil;
end

local function reply_query(stanza, xmlns)
	return st.reply(stanza):tag("query", { xmlns = xmlns });
end

local handlers = {};

-- Sign-up or sign-in through another identity (Facebook token, a host app's access token or an
-- e-mail address the host app vouches for; a known address signs into its account). The
-- account's password is replaced by a fresh registration id, which the client signs in with.
handlers["urn:x-sdk:external-login"] = { anonymous = true, set = function(origin, stanza, query)
	local provider, token = query.attr.provider, query.attr.token;
	if not token or token == "" then
		return st.error_reply(stanza, "modify", "bad-request", "missing token");
	end
	local username, name, email;
	if provider == "facebook" then
		local fb = facebook_users[token];
		if not fb then
			return st.error_reply(stanza, "auth", "not-authorized", "unknown Facebook token");
		end
		username, name, email = nodeprep("fb_" .. tostring(fb.id)), fb.name, fb.email;
	elseif provider == "access_token" then
		username, name = "at_" .. sha1(token, true):sub(1, 24), query.attr.name;
	elseif provider == "email" then
		email = token:lower();
		username, name = find_by_email(email) or nodeprep(jid_escape(email)), query.attr.name;
	else
		return st.error_reply(stanza, "modify", "bad-request", "unknown provider");
	end
	local secret = uuid();
	local ok, err;
	if usermanager.user_exists(username, host) then
		ok, err = usermanager.set_password(username, secret, host);
	else
		ok, err = usermanager.create_user(username, secret, host);
	end
	if not ok then
		return st.error_reply(stanza, "wait", "internal-server-error", tostring(err));
	end
	local details = details_of(username);
	details.provider = provider;
	details.name = name or details.name;
	details.email = email or details.email;
	details.privacy = query.attr.privacy or details.privacy;
	details.registered = details.registered or os.time();
	account_details:set(username, details);
	module:log("info", "%s sign-in for %s@%s", provider, username, host);
	return reply_query(stanza, query.attr.xmlns)
		:tag("jid"):text(username .. "@" .. host):up()
		:tag("registration-id"):text(secret):up();
end };

-- Forgotten password: records a reset token for the account's e-mail (the mail itself is out of
-- scope here; the record is what would be mailed).
handlers["urn:x-sdk:password-reset"] = { anonymous = true, set = function(origin, stanza, query)
	local username = query.attr.username and nodeprep(query.attr.username);
	if not username or not usermanager.user_exists(username, host) then
		return st.error_reply(stanza, "cancel", "item-not-found", "no such account");
	end
	local email = details_of(username).email;
	if not email then
		return st.error_reply(stanza, "cancel", "item-not-found", "account has no e-mail address");
	end
	password_resets:set(username, { token = uuid(), email = email, time = os.time() });
	module:log("info", "password reset for %s@%s recorded for %s", username, host, email);
	return st.reply(stanza);
end };

handlers["urn:x-sdk:privacy"] = { set = function(origin, stanza, query)
	local details = details_of(origin.username);
	details.privacy = query.attr.choices;
	account_details:set(origin.username, details);
	return st.reply(stanza);
end };

-- Users whose name or e-mail contains the text (any case), the one asking left out.
local function search_users(stanza, query, except)
	local text = query.attr.text:lower();
	local found = {};
	for username in usermanager.users(host) do
		local details = details_of(username);
		if username ~= except and ((details.name or ""):lower():find(text, 1, true)
				or (details.email or ""):lower():find(text, 1, true)) then
			found[#found + 1] = username;
		end
	end
	table.sort(found);
	local reply = reply_query(stanza, query.attr.xmlns);
	for _, username in ipairs(found) do
		reply:add_child(user_element(username));
	end
	return reply;
end

handlers["urn:x-sdk:user-search"] = { get = function(origin, stanza, query)
	if query.attr.text then
		return search_users(stanza, query, origin.username);
	end
	local username;
	if query.attr.email then
		username = find_by_email(query.attr.email);
	elseif query.attr.username then
		username = nodeprep(query.attr.username);
		if username and not usermanager.user_exists(username, host) then username = nil; end
	end
	if not username then
		return st.error_reply(stanza, "cancel", "item-not-found", "no such user");
	end
	return reply_query(stanza, query.attr.xmlns):add_child(user_element(username));
end };

local function notification_values(username)
	local stored = notification_store:get(username) or {};
	local values = {};
	for _, setting in ipairs(notification_defaults) do
		local value = stored[setting.key];
		if value == nil then value = setting.default ~= false; end
		values[setting.key] = value;
	end
	return values;
end

handlers["urn:x-sdk:notifications"] = {
	get = function(origin, stanza, query)
		local values = notification_values(origin.username);
		local reply = reply_query(stanza, query.attr.xmlns);
		for _, setting in ipairs(notification_defaults) do
			reply:tag("setting", { key = setting.key, label = setting.label,
				enabled = values[setting.key] and "true" or "false" }):up();
		end
		return reply;
	end,
	set = function(origin, stanza, query)
		local values = notification_values(origin.username);
		for setting in query:childtags("setting") do
			local key = setting.attr.key;
			if values[key] == nil then
				return st.error_reply(stanza, "modify", "bad-request", "unknown setting " .. tostring(key));
			end
			values[key] = setting.attr.enabled == "true";
		end
		notification_store:set(origin.username, values);
		return st.reply(stanza);
	end,
};

handlers["urn:x-sdk:device-token"] = { set = function(origin, stanza, query)
	local token = query:get_child("token");
	local value = token and token:get_text();
	if not value or value == "" then
		return st.error_reply(stanza, "modify", "bad-request", "missing token");
	end
	device_tokens:set(origin.username, { token = value, platform = token.attr.platform, time = os.time() });
	return st.reply(stanza);
end };

handlers["urn:x-sdk:location"] = { set = function(origin, stanza, query)
	local lat, lon = tonumber(query.attr.lat), tonumber(query.attr.lon);
	if not lat or not lon or lat < -90 or lat > 90 or lon < -180 or lon > 180 then
		return st.error_reply(stanza, "modify", "bad-request", "invalid position");
	end
	locations:set(origin.username, { lat = lat, lon = lon, accuracy = tonumber(query.attr.accuracy),
		time = tonumber(query.attr.time), received = os.time() });
	return st.reply(stanza);
end };

handlers["urn:x-sdk:contacts"] = { set = function(origin, stanza, query)
	local emails, reply = {}, reply_query(stanza, query.attr.xmlns);
	for email in query:childtags("email") do
		local address = email:get_text();
		if address and address ~= "" then
			table.insert(emails, address:lower());
			local username = find_by_email(address);
			if username and username ~= origin.username then
				reply:add_child(user_element(username));
			end
		end
	end
	contacts_store:set(origin.username, { emails = emails, time = os.time() });
	return reply;
end };

handlers["urn:x-sdk:service-token"] = {
	get = function(origin, stanza, query)
		local service = query.attr.service;
		if not service or not known_services:contains(service) then
			return st.error_reply(stanza, "cancel", "item-not-found", "unknown service");
		end
		local tokens = service_tokens:get(origin.username) or {};
		if not tokens[service] or query.attr.refresh == "true" then
			tokens[service] = uuid();
			service_tokens:set(origin.username, tokens);
		end
		return reply_query(stanza, query.attr.xmlns):tag("token"):text(tokens[service]):up();
	end,
	set = function(origin, stanza, query)
		local service = query.attr.service;
		if query.attr.action ~= "revoke" then
			return st.error_reply(stanza, "modify", "bad-request", "unknown action");
		end
		if not service or not known_services:contains(service) then
			return st.error_reply(stanza, "cancel", "item-not-found", "unknown service");
		end
		local tokens = service_tokens:get(origin.username) or {};
		tokens[service] = nil;
		service_tokens:set(origin.username, tokens);
		return st.reply(stanza);
	end,
};

handlers["urn:x-sdk:ad-log"] = { set = function(origin, stanza, query)
	local event = query.attr.event;
	if not event or event == "" then
		return st.error_reply(stanza, "modify", "bad-request", "missing event");
	end
	local log = ad_log:get(origin.username) or {};
	local data = query:get_child("data");
	table.insert(log, { event = event, data = data and data:get_text(), time = os.time() });
	ad_log:set(origin.username, log);
	return st.reply(stanza);
end };

handlers["urn:x-sdk:variables"] = { set = function(origin, stanza, query)
	local values = variables:get(origin.username) or {};
	for variable in query:childtags("variable") do
		if variable.attr.name then
			values[variable.attr.name] = variable.attr.value;
		end
	end
	variables:set(origin.username, values);
	return st.reply(stanza);
end };

local function dispatch(event, handler)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local action = handler[stanza.attr.type];
	if not action then
		origin.send(st.error_reply(stanza, "cancel", "feature-not-implemented"));
		return true;
	end
	if not origin.username and not handler.anonymous then
		origin.send(st.error_reply(stanza, "auth", "not-authorized"));
		return true;
	end
	local ok, reply = pcall(action, origin, stanza, query);
	if not ok then
		module:log("error", "request %s failed: %s", query.attr.xmlns, tostring(reply));
		reply = st.error_reply(stanza, "wait", "internal-server-error");
	end
	origin.send(reply);
	return true;
end

for xmlns, handler in pairs(handlers) do
	module:hook("iq/host/" .. xmlns .. ":query", function(event) return dispatch(event, handler); end);
	if handler.anonymous then
		module:hook("stanza/iq/" .. xmlns .. ":query", function(event)
			if event.origin.type ~= "c2s_unauthed" then return; end
			return dispatch(event, handler);
		end);
	end
end

-- VFC rooms: the public rooms the overlay's recent list opens (VFCActivity), held as open,
-- persistent MUC rooms on the muc component. Each one sdk_vfc_rooms lists is made at start, or
-- updated if it is already stored.
local vfc_rooms = module:get_option("sdk_vfc_rooms", {});

local function hold_vfc_rooms()
	local muc_host = "conference." .. host;
	local muc = prosody.hosts[muc_host] and prosody.hosts[muc_host].modules.muc;
	if not muc then
		module:log("error", "no muc component %s to hold the VFC rooms", muc_host);
		return;
	end
	for _, spec in ipairs(vfc_rooms) do
		local room_jid = spec.id .. "@" .. muc_host;
		local room = muc.get_room_from_jid(room_jid) or muc.create_room(room_jid);
		room:set_name(spec.name);
		room:set_description(spec.description);
		room:set_public(true);
		room:set_whois("anyone");
		room:set_persistent(true);
		room:set_members_only(false);
		room:save(true);
	end
end

module:hook_global("server-started", hold_vfc_rooms);

-- The announcer (sdk_announcer, an admin in prosody.cfg.lua) whose messages prosody's mod_announce
-- passes on to every signed-in user, such as a new group photo's address.
local function hold_announcer()
	local announcer = module:get_option("sdk_announcer");
	if announcer and not usermanager.user_exists(announcer.username, host) then
		usermanager.create_user(announcer.username, announcer.password, host);
	end
end

module:hook_global("server-started", hold_announcer);
