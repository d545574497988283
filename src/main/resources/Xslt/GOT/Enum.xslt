<?xml version="1.0" encoding="UTF-8"?>
<!-- Makes enums/<Enum>.java: one int constant per EnumItem (its Value property, else its position).
     In a layer above the one that created the enum, the class extends the lower layer's class and
     declares only the items of this layer. -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" expand-text="yes">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="LowerLayer" select="''"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:variable name="lowerPrefix" select="if ($LowerLayer = ('app', 'plg', 'ext')) then $PackagePrefix else 'dravedor.erp'"/>
	<xsl:template match="/Enum">package {$PackagePrefix}.layers.{$Layer}.enums;

public class {$EntitySimpleName}<xsl:if test="$LowerLayer != ''"> extends {$lowerPrefix}.layers.{$LowerLayer}.enums.{$EntitySimpleName}</xsl:if>
{{<xsl:if test="$LowerLayer = ''">
	public static final String __EntityName = "{@name}";</xsl:if><xsl:for-each select="EnumItems/EnumItem[$LowerLayer = '' or @createdLayer = $Layer]">
	<xsl:variable name="value" select="Properties/Property[Name = 'Value']/Value"/>
	public static final int {translate(@name, '.', '_')} = {if (normalize-space($value)) then normalize-space($value) else position() - 1};</xsl:for-each>
}}
</xsl:template>
</xsl:stylesheet>
