<?xml version="1.0" encoding="UTF-8"?>
<!-- Makes forms/<Form>/Form_<Form>.java, the editable class over base/FormBase_<Form>.java.
     Form.java later renames it by rewriting the package, import and class lines written here. -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" expand-text="yes">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:variable name="package" select="$PackagePrefix || '.layers.' || $Layer || '.forms.' || $EntitySimpleName"/>
	<xsl:template match="/Form">package {$package};

import {$package}.base.FormBase_{$EntitySimpleName};

public class Form_{$EntitySimpleName} extends FormBase_{$EntitySimpleName}
{{
}}
</xsl:template>
</xsl:stylesheet>
