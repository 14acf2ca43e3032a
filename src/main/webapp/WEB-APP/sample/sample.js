document.addEventListener("DOMContentLoaded", function() {
	document.getElementById("menu").title = "menu";
});
