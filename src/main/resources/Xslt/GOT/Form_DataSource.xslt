<?xml version="1.0" encoding="UTF-8"?>
<!-- Makes forms/<Form>/datasource/Form_<Form>_DataSource_<DataSource>.java, the editable class over
     its base class. Form.java later renames it by rewriting the package, import and class lines. -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" expand-text="yes">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="FormSimpleName"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:variable name="package" select="$PackagePrefix || '.layers.' || $Layer || '.forms.' || $FormSimpleName || '.datasource'"/>
	<xsl:variable name="base" select="'Form_' || $FormSimpleName || '_DataSourceBase_' || $EntitySimpleName"/>
	<xsl:template match="/FormDataSource">package {$package};

import {$package}.base.{$base};

public class Form_{$FormSimpleName}_DataSource_{$EntitySimpleName} extends {$base}
{{
}}
</xsl:template>
</xsl:stylesheet>
