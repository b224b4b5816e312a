// RFC 6238 time-based one-time passwords (HMAC-SHA-1, 30-second step, 6 digits) and otpauth:// URIs.

function base32Decode(text) {
  const alphabet = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ234567';
  const bytes = [];
  let bits = 0, value = 0;
  for (const c of text.toUpperCase().replace(/[\s=-]/g, '')) {
    const i = alphabet.indexOf(c);
    if (i < 0) throw new Error('密钥不是有效的 Base32');
    value = ((value << 5) | i) & 0xfff;
    bits += 5;
    if (bits >= 8) {
      bits -= 8;
      bytes.push((value >>> bits) & 0xff);
    }
  }
  if (!bytes.length) throw new Error('密钥为空');
  return new Uint8Array(bytes);
}

async function totp(secret, seconds) {
  const key = await crypto.subtle.importKey('raw', base32Decode(secret), { name: 'HMAC', hash: 'SHA-1' }, false, ['sign']);
  const counter = Math.floor(seconds / 30);
  const message = new DataView(new ArrayBuffer(8));
  message.setUint32(0, Math.floor(counter / 2 ** 32));
  message.setUint32(4, counter >>> 0);
  const hash = new Uint8Array(await crypto.subtle.sign('HMAC', key, message.buffer));
  const offset = hash[hash.length - 1] & 0xf;
  const number = ((hash[offset] & 0x7f) << 24) | (hash[offset + 1] << 16) | (hash[offset + 2] << 8) | hash[offset + 3];
  return String(number % 1000000).padStart(6, '0');
}

// otpauth://totp/Issuer:account?secret=BASE32&issuer=Issuer -> { issuer, account, secret }
function parseOtpauth(text) {
  const url = new URL(String(text).trim());
  if (url.protocol !== 'otpauth:' || url.host !== 'totp') throw new Error('不是 otpauth://totp/ 链接');
  const label = decodeURIComponent(url.pathname.replace(/^\//, ''));
  const colon = label.indexOf(':');
  const secret = (url.searchParams.get('secret') || '').toUpperCase().replace(/[\s=]/g, '');
  base32Decode(secret);
  return {
    issuer: url.searchParams.get('issuer') || (colon >= 0 ? label.slice(0, colon) : ''),
    account: colon >= 0 ? label.slice(colon + 1) : label,
    secret,
  };
}
