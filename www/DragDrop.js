var exec = require('cordova/exec');

module.exports = {
    // Starts listening for files dropped on the app's window.
    init: function (success, error) {
        exec(success, error, 'DragDrop', 'init', []);
    },
    // Called with the file URIs of the local copies of the dropped files; the page replaces it.
    onDrop: function (files) {}
};
