// Client build settings of a solution, plug-in or extension, copied to cfgs/<app|plg|ext>/... when it is created.
var path = require('path');

module.exports = {
	// the built bundle: <dist>/${packageJsDirName}/${packageJsFileName}
	packageJsDirName: '${packageJsDirName}',
	packageJsFileName: '${packageJsFileName}',
	// the client layers dir, reached from this config dir
	layersDir: path.resolve(__dirname, '../..${relattivePath}'),
	// the package's sources below its client source root
	sourcePath: '${sourcePath}'
};
