function greet(name) {
  return "Hello, " + name;
}
window.addEventListener("load", () => { document.getElementById("greeting").textContent = greet("page"); });
