<?xml version="1.0" encoding="UTF-8"?>
<!-- Makes classes/<Class>.java, an empty class for hand-written code. Above the creating layer it
     extends the lower layer's class. -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" expand-text="yes">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="LowerLayer" select="''"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:variable name="lowerPrefix" select="if ($LowerLayer = ('app', 'plg', 'ext')) then $PackagePrefix else 'dravedor.erp'"/>
	<xsl:template match="/Class">package {$PackagePrefix}.layers.{$Layer}.classes;

public class {$EntitySimpleName}<xsl:if test="$LowerLayer != ''"> extends {$lowerPrefix}.layers.{$LowerLayer}.classes.{$EntitySimpleName}</xsl:if>
{{
}}
</xsl:template>
</xsl:stylesheet>
