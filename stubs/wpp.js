/*
 * Stand-in for WhatsApp Web as the page runtime's adapter sees it through WPP (@wppconnect/wa-js):
 * only the calls and events the adapter uses, working on this object's own state, for the Node
 * run of the adapter. Its own side (link, receive) plays the phone and the contacts.
 */
'use strict';

module.exports = function createWPP() {
  const listeners = {};
  const wpp = {
    isReady: true,
    sent: [],
    on(event, listener) {
      (listeners[event] = listeners[event] || []).push(listener);
    },
    emit(event, value) {
      (listeners[event] || []).forEach((listener) => listener(value));
    },
    listenerCount(event) {
      return (listeners[event] || []).length;
    },
    conn: {
      me: null,
      linkCode: null,
      authCode: { fullCode: '2@' + Math.random().toString(36).slice(2) },
      isMainReady: () => wpp.conn.me !== null,
      isAuthenticated: () => wpp.conn.me !== null,
      getMyUserId: () => wpp.conn.me && { _serialized: wpp.conn.me + '@c.us' },
      getAuthCode: async () => (wpp.conn.me ? null : wpp.conn.authCode),
      async startLinkDeviceCodeForPhoneNumber(phone) {
        if (wpp.conn.me || !/^[1-9][0-9]{6,14}$/.test(phone)) throw new Error('link code refused');
        const letters = Array.from({ length: 8 }, () => 'ABCDEFGHJKLMNPQRSTVWXYZ0123456789'[Math.floor(Math.random() * 33)]);
        wpp.conn.linkCode = { phone, code: letters.join('') };
        return letters.slice(0, 4).join('') + '-' + letters.slice(4).join('');
      },
      cancelLinkDeviceCode() {
        wpp.conn.linkCode = null;
      },
      async logout() {
        wpp.conn.me = null;
        wpp.emit('conn.logout');
        return true;
      },
      // The phone links this browser.
      link(phone) {
        wpp.conn.me = phone;
        wpp.conn.linkCode = null;
        wpp.emit('conn.authenticated');
        wpp.emit('conn.main_ready');
      }
    },
    chat: {
      async sendTextMessage(chatId, text, options) {
        return send(chatId, { type: 'chat', body: text }, options);
      },
      async sendFileMessage(chatId, content, options) {
        if (!/^data:[^;]+;base64,/.test(content)) throw new Error('not a data URL');
        return send(chatId, { type: options.type, filename: options.filename, mimetype: options.mimetype, content }, options);
      },
      // A contact writes to the linked account.
      receive(phone, body) {
        wpp.emit('chat.new_message', {
          id: { fromMe: false, _serialized: 'false_' + phone + '@c.us_' + wpp.sent.length },
          from: { _serialized: phone + '@c.us' },
          type: 'chat',
          body,
          t: Math.floor(Date.now() / 1000)
        });
      }
    }
  };

  function send(chatId, message, options) {
    if (!wpp.conn.me) throw new Error('not logged in');
    if (!/^[0-9]+@c\.us$/.test(chatId) || !(options && options.createChat)) throw new Error('chat not found');
    wpp.sent.push(Object.assign({ to: chatId }, message));
    return { id: 'true_' + chatId + '_' + wpp.sent.length, ack: 1 };
  }

  return wpp;
};
