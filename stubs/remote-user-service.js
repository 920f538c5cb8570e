// Stand-in for the remote user service.
const users = require('./users.json');
require('http').createServer((req, res) => {
  const username = decodeURIComponent(req.url.slice(1));
  const known = Object.hasOwn(users, username) && [undefined, users[username]].includes(req.headers.password);
  res.writeHead(known ? 200 : 404).end();
}).listen(8089, () => console.log('listening on 8089'));
