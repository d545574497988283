<?xml version="1.0" encoding="UTF-8"?>
<!-- Makes menuitems/MenuItem_<MenuItem>.java with the entity it opens (SourceType: Form, Report or
     Class; Source: its name). Above the creating layer it extends the lower layer's class. -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" expand-text="yes">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="LowerLayer" select="''"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:variable name="lowerPrefix" select="if ($LowerLayer = ('app', 'plg', 'ext')) then $PackagePrefix else 'dravedor.erp'"/>
	<xsl:template match="/MenuItem">package {$PackagePrefix}.layers.{$Layer}.menuitems;

public class MenuItem_{$EntitySimpleName}<xsl:if test="$LowerLayer != ''"> extends {$lowerPrefix}.layers.{$LowerLayer}.menuitems.MenuItem_{$EntitySimpleName}</xsl:if>
{{
	public static final String __EntityName = "{@name}";
	public static final String __SourceType = "{Properties/Property[Name = 'SourceType']/Value}";
	public static final String __Source = "{Properties/Property[Name = 'Source']/Value}";
}}
</xsl:template>
</xsl:stylesheet>
