<?xml version="1.0" encoding="UTF-8"?>
<!-- Makes forms/<Form>/base/FormBase_<Form>.java: a name constant per FormItem and per data source
     ("." in a name becomes "_"). A form changed above its creating layer extends the lower layer's
     Form_<Form> and declares only what this layer created, unless OutLowerConstant is true. -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" expand-text="yes">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="LowerLayer" select="''"/>
	<xsl:param name="LowerLayerPackagePrefix" select="'dravedor.erp'"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:param name="FormType" select="''"/>
	<xsl:param name="ExecuteQuery" select="'true'"/>
	<xsl:param name="OutLowerConstant" select="'false'"/>
	<xsl:variable name="all" select="$LowerLayer = '' or $OutLowerConstant = 'true'"/>
	<xsl:template match="/Form">package {$PackagePrefix}.layers.{$Layer}.forms.{$EntitySimpleName}.base;

public class FormBase_{$EntitySimpleName}<xsl:if test="$LowerLayer != ''"> extends {$LowerLayerPackagePrefix}.layers.{$LowerLayer}.forms.{$EntitySimpleName}.Form_{$EntitySimpleName}</xsl:if>
{{
	public static final String __FormType = "{$FormType}";
	public static final boolean __ExecuteQuery = {$ExecuteQuery = 'true'};<xsl:for-each select="FormDesign//FormItem[$all or @createdLayer = $Layer]">
	public static final String {translate(@name, '.', '_')} = "{@name}";</xsl:for-each>
<xsl:for-each select="FormDataSources/FormDataSource[$all or @createdLayer = $Layer]">
	public static final String __DS_{translate(@name, '.', '_')} = "{@name}";</xsl:for-each>
}}
</xsl:template>
</xsl:stylesheet>
