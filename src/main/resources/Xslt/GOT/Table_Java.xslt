<?xml version="1.0" encoding="UTF-8"?>
<!-- Makes tables/<Table>.java, the editable class over the generated tables/base/Base<Table>.java.
     Table.java later renames it by rewriting the import and class lines written here. -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" expand-text="yes">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:variable name="package" select="$PackagePrefix || '.layers.' || $Layer || '.tables'"/>
	<xsl:template match="/Table">package {$package};

import {$package}.base.Base{$EntitySimpleName};

public class {$EntitySimpleName} extends Base{$EntitySimpleName}
{{
}}
</xsl:template>
</xsl:stylesheet>
