// Stand-in for the app's own servers (app-backend, voice-server, radio-server, app-server, api and
// updates .example) over HTTPS on one port, and for the LiveKit room server on a WebSocket port.
// State lives in memory, seeded from seed.json. Node built-ins only.
'use strict';
const fs = require('fs'), https = require('https'), http = require('http'), crypto = require('crypto'), path = require('path');
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const users = seed.users, channels = seed.channels;
const devices = {}, kicked = new Set(), tokens = {}, speaking = {};
// One avatar image (a small solid PNG) and one update file
const avatarPng = fs.readFileSync(path.join(__dirname, '..', '..', 'src', 'main', 'res', 'drawable', 'default_avatar.png'));
const apk = Buffer.from('stand-in update package ' + seed.latest_version.version);

function send(res, code, body, type) {
  const data = Buffer.isBuffer(body) ? body : Buffer.from(JSON.stringify(body));
  res.writeHead(code, {'Content-Type': type || 'application/json', 'Content-Length': data.length});
  res.end(data);
}
function details(name) {
  const u = users[name];
  return {id: u.id, username: name, full_name: u.full_name, no_whatsapp: u.no_whatsapp, kota: u.kota, provinsi: u.provinsi,
    role: u.role, status: u.status, avatar: u.avatar, device_status: devices[name] ? 'active' : 'inactive'};
}
function channelUsers(channel) {
  return Object.values(tokens).filter(t => t.channel === channel && t.online).map(t => t.username);
}

function api(req, res, body) {
  const url = new URL(req.url, 'https://' + req.headers.host), p = url.pathname, m = p.split('/').filter(Boolean).map(decodeURIComponent);
  let j = {};
  try { if (body) j = JSON.parse(body); } catch (e) { return send(res, 400, {error: 'JSON tidak valid'}); }
  if (req.method === 'POST' && p === '/login') {
    const u = users[j.username];
    if (!u || u.password !== j.password) return send(res, 401, {error: 'Username atau password salah'});
    if (u.status === 'pending') return send(res, 403, {error: 'Akun menunggu persetujuan admin', status: 'pending'});
    if (u.status === 'rejected') return send(res, 403, {error: 'Akun ditolak admin', status: 'rejected'});
    const isDifferentDevice = !!devices[j.username] && devices[j.username] !== j.device_id;
    devices[j.username] = j.device_id;
    return send(res, 200, {success: true, username: j.username, kota: u.kota, isDifferentDevice});
  }
  if (req.method === 'POST' && p === '/register') {
    if (!j.username || !j.password) return send(res, 400, {error: 'Username dan password wajib diisi'});
    if (users[j.username]) return send(res, 409, {error: 'Username sudah dipakai'});
    const id = Math.max(...Object.values(users).map(u => u.id)) + 1;
    users[j.username] = {id, password: j.password, role: 'anggota', status: 'pending', full_name: '', kota: j.kota || '', provinsi: j.provinsi || '', no_whatsapp: '', avatar: 'default.png'};
    return send(res, 201, {success: true, message: 'Registrasi berhasil, menunggu persetujuan'});
  }
  if (req.method === 'POST' && p === '/validate-device') {
    const valid = devices[j.username] === j.device_id;
    return send(res, valid ? 200 : 401, valid ? {valid: true} : {valid: false, error: 'Akun login di perangkat lain'});
  }
  if (req.method === 'POST' && p === '/join-channel') {
    if (devices[j.username] !== j.device_id) return send(res, 401, {error: 'Sesi berakhir: akun login di perangkat lain'});
    const c = channels.find(c => c.id === j.channel);
    if (!c) return send(res, 404, {error: 'Channel tidak ditemukan'});
    if (c.password && c.password !== j.password) return send(res, 403, {error: 'Password channel salah'});
    kicked.delete(j.username + '/' + c.id);
    const token = crypto.randomBytes(16).toString('hex');
    tokens[token] = {username: j.username, channel: c.id, online: false};
    return send(res, 200, {token});
  }
  if (req.method === 'POST' && p === '/admin/kick-user') {
    if (!users[j.adminUsername] || users[j.adminUsername].role !== 'admin') return send(res, 403, {error: 'Hanya admin yang bisa kick'});
    kicked.add(j.targetUsername + '/' + j.channel);
    rooms.kick(j.channel, j.targetUsername);
    return send(res, 200, {success: true});
  }
  if (req.method === 'POST' && p === '/api/speaking-update') {
    speaking[j.channel] = j.isSpeaking ? j.speaker : '';
    return send(res, 200, {success: true});
  }
  if (req.method !== 'GET') return send(res, 404, {error: 'Tidak ditemukan'});
  if (p === '/channels') return send(res, 200, channels);
  if (m[0] === 'get-channel-users-details') return send(res, 200, channelUsers(m[1]).filter(n => users[n]).map(details));
  if (m[0] === 'get-user-details') return users[m[1]] ? send(res, 200, details(m[1])) : send(res, 404, {error: 'User tidak ditemukan'});
  if (m[0] === 'get-user-role') return users[m[1]] ? send(res, 200, {role: users[m[1]].role}) : send(res, 404, {error: 'User tidak ditemukan'});
  if (m[0] === 'get-avatar-filename') {
    const u = users[m[1]];
    return u ? send(res, 200, {avatar: u.avatar, last_modified: 0}) : send(res, 404, {error: 'User tidak ditemukan'});
  }
  if (m[0] === 'avatar') return m[1] === 'default.png' || Object.values(users).some(u => u.avatar === m[1]) ? send(res, 200, avatarPng, 'image/png') : send(res, 404, {error: 'Avatar tidak ada'});
  if (m[0] === 'check-kicked') return send(res, 200, {kicked: kicked.has(m[1] + '/' + m[2])});
  if (p === '/api/check-update') return send(res, 200, {latest_version: seed.latest_version.version, changelog: seed.latest_version.changelog, mandatory: seed.latest_version.mandatory});
  if (p === '/api/download-apk') return url.searchParams.get('version') === seed.latest_version.version ? send(res, 200, apk, 'application/vnd.android.package-archive') : send(res, 404, {error: 'Versi tidak ada'});
  return send(res, 404, {error: 'Tidak ditemukan'});
}

// ---------- room server: a minimal WebSocket (RFC 6455) text-frame server ----------
const rooms = {
  members: {}, // channel -> Map(identity -> {socket, mic})
  broadcast(channel, from, msg) {
    for (const [id, m] of (this.members[channel] || new Map())) if (id !== from) wsSend(m.socket, msg);
  },
  kick(channel, identity) {
    const m = (this.members[channel] || new Map()).get(identity);
    if (m) wsSend(m.socket, {type: 'data', from: 'server', payload: Buffer.from(JSON.stringify({type: 'kick_user', targetUser: identity, from: 'server'})).toString('base64')});
  }
};
function wsSend(socket, obj) {
  const data = Buffer.from(JSON.stringify(obj));
  const head = data.length < 126 ? Buffer.from([0x81, data.length]) :
    data.length < 65536 ? Buffer.from([0x81, 126, data.length >> 8, data.length & 255]) : null;
  if (head && !socket.destroyed) socket.write(Buffer.concat([head, data]));
}
const roomServer = http.createServer((req, res) => send(res, 426, {error: 'WebSocket only'}));
roomServer.on('upgrade', (req, socket) => {
  const t = tokens[new URL(req.url, 'http://x').searchParams.get('access_token')];
  const accept = crypto.createHash('sha1').update(req.headers['sec-websocket-key'] + '258EAFA5-E914-47DA-95CA-C5AB0DC85B11').digest('base64');
  socket.write('HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: ' + accept + '\r\n\r\n');
  if (!t) { wsSend(socket, {type: 'error', error: 'invalid token'}); return socket.end(); }
  const room = rooms.members[t.channel] = rooms.members[t.channel] || new Map();
  const old = room.get(t.username);
  if (old) old.socket.destroy();
  wsSend(socket, {type: 'joined', identity: t.username, participants: [...room].filter(([id]) => id !== t.username).map(([identity, m]) => ({identity, mic: m.mic}))});
  room.set(t.username, {socket, mic: false});
  t.online = true;
  rooms.broadcast(t.channel, t.username, {type: 'participant_joined', identity: t.username});
  let buf = Buffer.alloc(0);
  const leave = () => {
    if (room.get(t.username) && room.get(t.username).socket === socket) {
      room.delete(t.username); t.online = false;
      rooms.broadcast(t.channel, t.username, {type: 'participant_left', identity: t.username});
    }
  };
  socket.on('data', chunk => {
    buf = Buffer.concat([buf, chunk]);
    while (buf.length >= 2) {
      const op = buf[0] & 15; let len = buf[1] & 127, off = 2;
      if (len === 126) { if (buf.length < 4) return; len = buf.readUInt16BE(2); off = 4; }
      else if (len === 127) { if (buf.length < 10) return; len = Number(buf.readBigUInt64BE(2)); off = 10; }
      const masked = buf[1] & 128; if (buf.length < off + (masked ? 4 : 0) + len) return;
      const mask = masked ? buf.slice(off, off + 4) : null; off += masked ? 4 : 0;
      const payload = Buffer.from(buf.slice(off, off + len)); buf = buf.slice(off + len);
      if (mask) for (let i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
      if (op === 8) { leave(); socket.end(Buffer.from([0x88, 0])); return; }
      if (op === 9) { socket.write(Buffer.concat([Buffer.from([0x8a, payload.length]), payload])); continue; }
      if (op !== 1) continue;
      const msg = JSON.parse(payload.toString());
      if (msg.type === 'mic') { room.get(t.username).mic = !!msg.enabled; rooms.broadcast(t.channel, t.username, {type: 'mic', identity: t.username, enabled: !!msg.enabled}); }
      if (msg.type === 'data') rooms.broadcast(t.channel, t.username, {type: 'data', from: t.username, payload: msg.payload});
    }
  });
  socket.on('close', leave); socket.on('error', leave);
});

const httpsPort = +(process.env.STUB_HTTPS_PORT || 443), roomPort = +(process.env.STUB_ROOM_PORT || 7880);
https.createServer({pfx: fs.readFileSync(process.argv[2]), passphrase: 'changeit'}, (req, res) => {
  let body = ''; req.on('data', d => body += d); req.on('end', () => api(req, res, body));
}).listen(httpsPort, '127.0.0.1');
roomServer.listen(roomPort, '127.0.0.1', () => console.log('stub servers up: https ' + httpsPort + ', room ' + roomPort));
