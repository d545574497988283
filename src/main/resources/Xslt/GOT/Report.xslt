<?xml version="1.0" encoding="UTF-8"?>
<!-- Makes reports/<Report>/Report_<Report>.java with a name constant per ReportField. Above the
     creating layer it extends the lower layer's class and declares only this layer's fields. -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" expand-text="yes">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="LowerLayer" select="''"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:variable name="lowerPrefix" select="if ($LowerLayer = ('app', 'plg', 'ext')) then $PackagePrefix else 'dravedor.erp'"/>
	<xsl:template match="/Report">package {$PackagePrefix}.layers.{$Layer}.reports.{$EntitySimpleName};

public class Report_{$EntitySimpleName}<xsl:if test="$LowerLayer != ''"> extends {$lowerPrefix}.layers.{$LowerLayer}.reports.{$EntitySimpleName}.Report_{$EntitySimpleName}</xsl:if>
{{<xsl:if test="$LowerLayer = ''">
	public static final String __EntityName = "{@name}";</xsl:if><xsl:for-each select="ReportFields/ReportField[$LowerLayer = '' or @createdLayer = $Layer]">
	public static final String {translate(@name, '.', '_')} = "{@name}";</xsl:for-each>
}}
</xsl:template>
</xsl:stylesheet>
