// Release build of the package: the base settings plus its client source root.
var path = require('path');
var base = require('./base');

module.exports = Object.assign({}, base, {
	mode: 'production',
	sourceRootName: '${relativeSourceDir}',
	layersDir: path.resolve(__dirname, '../..${relattivePath}')
});
