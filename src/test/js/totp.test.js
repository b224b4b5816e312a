// RFC 6238 appendix B (SHA-1), last six digits, and otpauth:// parsing, on the page's own totp.js.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

vm.runInThisContext(fs.readFileSync(path.join(__dirname, '../../main/assets/www/totp.js'), 'utf8'));

test('RFC 6238 SHA-1 vectors', async () => {
  const secret = 'GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ'; // "12345678901234567890"
  const vectors = { 59: '287082', 1111111109: '081804', 1111111111: '050471', 1234567890: '005924', 2000000000: '279037', 20000000000: '353130' };
  for (const [time, code] of Object.entries(vectors)) assert.strictEqual(await totp(secret, Number(time)), code);
});

test('otpauth URIs', () => {
  assert.deepStrictEqual(parseOtpauth('otpauth://totp/Example:alice?secret=jbswy3dpehpk3pxp'),
    { issuer: 'Example', account: 'alice', secret: 'JBSWY3DPEHPK3PXP' });
  assert.throws(() => parseOtpauth('otpauth://hotp/x?secret=JBSWY3DP'));
  assert.throws(() => parseOtpauth('otpauth://totp/x?secret=not-base32!'));
});
