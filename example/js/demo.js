// A small program to debug: `node-debug` runs it to its end, `wip-eval` evaluates in it.
const items = [3, 1, 2];

function total(values, scale) {
  return values.reduce((sum, v) => sum + v, 0) * scale;
}

function fail(message) {
  throw new Error(message);
}

console.log("total:", total(items, 2));
console.log("done");
