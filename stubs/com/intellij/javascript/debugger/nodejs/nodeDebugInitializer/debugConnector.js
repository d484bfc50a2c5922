// Stand-in for the Node.js plug-in's debug connector script. Loaded by node through NODE_OPTIONS: opens the inspector on a free loopback port, reports it to the debugger's
// publish port, and waits until the debugger is attached.
'use strict';
const inspector = require('inspector');
const port = process.env.NODE_DEBUG_CONNECTOR_PORT;
if (port && !inspector.url()) {
  inspector.open(0, '127.0.0.1', false);
  const message = JSON.stringify({pid: process.pid, ppid: process.ppid, url: inspector.url()}) + '\n';
  const env = Object.assign({}, process.env);
  delete env.NODE_OPTIONS;
  delete env.NODE_DEBUG_CONNECTOR_PORT;
  const sender = "const s = require('net').connect(+process.argv[1], '127.0.0.1', () => s.end(process.argv[2]))";
  require('child_process').spawnSync(process.env.NODE_DEBUG_CONNECTOR_NODE || process.execPath, ['-e', sender, port, message],
                                     {env, stdio: 'ignore'});
  inspector.waitForDebugger();
}
