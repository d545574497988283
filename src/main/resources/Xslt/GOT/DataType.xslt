<?xml version="1.0" encoding="UTF-8"?>
<!-- Makes datatypes/DataType_<DataType>.java. A type that extends another data type extends its class;
     one changed in a layer above its creator extends the lower layer's class. The class ends with its
     closing brace: DataType.java appends the members of Component items before it. -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" expand-text="yes">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="Extends" select="''"/>
	<xsl:param name="ExtendsPackagePrefix" select="'dravedor.erp'"/>
	<xsl:param name="LowerLayer" select="''"/>
	<xsl:param name="LowerLayerPackagePrefix" select="'dravedor.erp'"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:template match="/DataType">package {$PackagePrefix}.layers.{$Layer}.datatypes;

public class DataType_{$EntitySimpleName}<xsl:choose>
		<xsl:when test="$Extends != ''"> extends {$ExtendsPackagePrefix}.layers.{$LowerLayer}.datatypes.DataType_{$Extends}</xsl:when>
		<xsl:when test="$LowerLayer != ''"> extends {$LowerLayerPackagePrefix}.layers.{$LowerLayer}.datatypes.DataType_{$EntitySimpleName}</xsl:when>
	</xsl:choose>
{{
	public static final String __EntityName = "{@name}";
}}
</xsl:template>
</xsl:stylesheet>
