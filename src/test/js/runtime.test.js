'use strict';
// Runs the page runtime's adapter on the WhatsApp Web stand-in and reads what it posts.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');
const createWPP = require('../../../stubs/wpp.js');

const adapter = fs.readFileSync(path.join(__dirname, '../../main/whatsapp/adapter.js'), 'utf8');
const flush = () => new Promise((resolve) => setImmediate(resolve));
// Objects made in the page's context, compared as the JSON they stand for.
const plain = (value) => JSON.parse(JSON.stringify(value));

async function page() {
  const posted = [];
  const window = { WPP: createWPP(), DortazaWhatsApp: { postMessage: (text) => posted.push(JSON.parse(text)) } };
  vm.runInNewContext(adapter, { window });
  await flush();
  return { wpp: window.WPP, api: window.DortazaWA, posted, window };
}

test('connection changes post state, once per change even when injected again', async () => {
  const { wpp, api, posted, window } = await page();
  assert.deepStrictEqual(posted.pop(), { type: 'state', status: 'qr', qr: wpp.conn.authCode.fullCode });
  vm.runInNewContext(adapter, { window });
  wpp.conn.link('4915112345678');
  assert.deepStrictEqual(posted.map((message) => message.status), ['authenticated', 'ready']);
  assert.strictEqual(posted[1].phone, '4915112345678');
  assert.deepStrictEqual(plain(api.status()), { status: 'ready', phone: '4915112345678' });
  assert.strictEqual(await api.logout(), true);
  assert.strictEqual(posted.pop().status, 'disconnected');
});

test('pairing posts the code with its expiry, a refusal its errorCode, and a cancel ok', async () => {
  const { wpp, api, posted } = await page();
  await api.pairingCode('4915112345678', 'p1');
  const answer = posted.pop();
  assert.strictEqual(answer.requestId, 'p1');
  assert.strictEqual(answer.code, wpp.conn.linkCode.code);
  assert.match(answer.code, /^[A-Z0-9]{8}$/);
  const expires = Date.parse(answer.expiresAt) - Date.now();
  assert.ok(expires > 0 && expires <= 65000 && /\.\d{3}Z$/.test(answer.expiresAt));
  assert.deepStrictEqual(plain(await api.cancelPairingCode('p2')), { ok: true });
  assert.strictEqual(wpp.conn.linkCode, null);
  await api.pairingCode('12', 'p3');
  assert.deepStrictEqual(posted.pop(), { type: 'pairingCode', requestId: 'p3', errorCode: 'PAIRING_UNAVAILABLE' });
});

test('text and pdf commands post their results; received messages post inbound', async () => {
  const { wpp, api, posted } = await page();
  await api.command({ requestId: 'r1', kind: 'text', phone: '4915187654321', text: 'hello' });
  assert.deepStrictEqual(posted.pop(), { type: 'result', requestId: 'r1', errorCode: 'SEND_FAILED', ambiguous: true });
  wpp.conn.link('4915112345678');
  await api.command({ requestId: 'r2', kind: 'text', phone: '4915187654321', text: 'hello' });
  await api.command({ requestId: 'r3', kind: 'pdf', phone: '4915187654321', base64: 'JVBERi0xLjQK', filename: 'invoice.pdf' });
  assert.deepStrictEqual(posted.slice(-2), [{ type: 'result', requestId: 'r2', ok: true }, { type: 'result', requestId: 'r3', ok: true }]);
  assert.deepStrictEqual(wpp.sent.map((message) => [message.to, message.body || message.filename]),
    [['4915187654321@c.us', 'hello'], ['4915187654321@c.us', 'invoice.pdf']]);
  wpp.chat.receive('4915100000000', 'thanks');
  const inbound = posted.pop();
  assert.strictEqual(inbound.type, 'inbound');
  assert.strictEqual(inbound.phone, '4915100000000');
  assert.strictEqual(inbound.text, 'thanks');
});
