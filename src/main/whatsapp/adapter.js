/*
 * The project's adapter, appended to the @wppconnect/wa-js bundle to make whatsapp/runtime.js.
 * It defines window.DortazaWA on top of WPP and posts to the plugin through
 * window.DortazaWhatsApp.postMessage: `state` on each connection change, `pairingCode`, `inbound`
 * for each received message and `result` for each command. The plugin injects the file on every
 * page load and session change; the adapter installs its listeners once.
 */
(function () {
  if (window.DortazaWA) return;
  var WPP = window.WPP;
  var state = { status: 'connecting' };

  function post(message) {
    window.DortazaWhatsApp.postMessage(JSON.stringify(message));
  }

  function user(wid) {
    return wid ? String(wid._serialized || wid).split('@')[0] : undefined;
  }

  function change(status, fields) {
    state = Object.assign({ status: status }, fields);
    post(Object.assign({ type: 'state' }, state));
  }

  function ready() {
    change('ready', { phone: user(WPP.conn.getMyUserId()) });
  }

  function qr(code) {
    if (code) change('qr', { qr: code.fullCode });
  }

  // Reads the connection once WhatsApp Web's modules are loaded, as they may be at injection.
  function refresh() {
    if (WPP.conn.isMainReady()) ready();
    else if (WPP.conn.isAuthenticated()) change('authenticated');
    else WPP.conn.getAuthCode().then(qr);
  }

  WPP.on('loader.ready', refresh);
  WPP.on('conn.auth_code_change', qr);
  WPP.on('conn.authenticated', function () { change('authenticated'); });
  WPP.on('conn.main_ready', ready);
  WPP.on('conn.logout', function () { change('disconnected'); });
  WPP.on('conn.needs_update', function () { change('error', { errorCode: 'NEEDS_UPDATE' }); });
  WPP.on('chat.new_message', function (message) {
    if (!message || !message.id || message.id.fromMe) return;
    post({
      type: 'inbound',
      id: String(message.id._serialized || message.id),
      phone: user(message.from),
      kind: message.type,
      text: message.body,
      timestamp: message.t
    });
  });

  window.DortazaWA = {
    status: function () {
      return state;
    },
    // The code is valid for about a minute; the plugin accepts an expiry within 65 s.
    pairingCode: function (phone, requestId) {
      return WPP.conn.startLinkDeviceCodeForPhoneNumber(phone).then(function (code) {
        post({
          type: 'pairingCode',
          requestId: requestId,
          code: String(code).replace(/[^A-Za-z0-9]/g, ''),
          expiresAt: new Date(Date.now() + 60000).toISOString()
        });
      }, function () {
        post({ type: 'pairingCode', requestId: requestId, errorCode: 'PAIRING_UNAVAILABLE' });
      });
    },
    cancelPairingCode: function () {
      WPP.conn.cancelLinkDeviceCode();
      return Promise.resolve({ ok: true });
    },
    logout: function () {
      return WPP.conn.logout();
    },
    // A send that fails after it was handed to WhatsApp Web may still have gone out: ambiguous.
    command: function (command) {
      var chat = command.phone + '@c.us';
      var sending;
      try {
        sending = command.kind === 'pdf'
          ? WPP.chat.sendFileMessage(chat, 'data:application/pdf;base64,' + command.base64, {
            type: 'document', filename: command.filename, mimetype: 'application/pdf', createChat: true
          })
          : WPP.chat.sendTextMessage(chat, command.text, { createChat: true });
      } catch (error) {
        post({ type: 'result', requestId: command.requestId, errorCode: 'SEND_FAILED', ambiguous: false });
        return;
      }
      return Promise.resolve(sending).then(function (sent) {
        if (sent && sent.ack < 0) post({ type: 'result', requestId: command.requestId, errorCode: 'SEND_FAILED', ambiguous: false });
        else post({ type: 'result', requestId: command.requestId, ok: true });
      }, function () {
        post({ type: 'result', requestId: command.requestId, errorCode: 'SEND_FAILED', ambiguous: true });
      });
    }
  };

  if (WPP.isReady) refresh();
})();
