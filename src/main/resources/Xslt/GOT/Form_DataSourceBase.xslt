<?xml version="1.0" encoding="UTF-8"?>
<!-- Makes forms/<Form>/datasource/base/Form_<Form>_DataSourceBase_<DataSource>.java from one
     FormDataSource (with a formName attribute): the table name and a constant per field, valued like
     the JS base class (first letter lower case). Above the creating layer it extends the lower
     layer's data source class and declares only this layer's fields. -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" expand-text="yes">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="FormSimpleName"/>
	<xsl:param name="LowerLayer" select="''"/>
	<xsl:param name="LowerLayerPackagePrefix" select="'dravedor.erp'"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:variable name="class" select="'Form_' || $FormSimpleName || '_DataSource_' || $EntitySimpleName"/>
	<xsl:template match="/FormDataSource">package {$PackagePrefix}.layers.{$Layer}.forms.{$FormSimpleName}.datasource.base;

public class Form_{$FormSimpleName}_DataSourceBase_{$EntitySimpleName}<xsl:if test="$LowerLayer != ''"> extends {$LowerLayerPackagePrefix}.layers.{$LowerLayer}.forms.{$FormSimpleName}.datasource.{$class}</xsl:if>
{{
	public static final String __TableName = "{Properties/Property[Name = 'Table']/Value}";<xsl:for-each select="FormDataSourceFields/FormDataSourceField[$LowerLayer = '' or @createdLayer = $Layer]">
	public static final String {translate(@name, '.', '_')} = "{lower-case(substring(@name, 1, 1)) || substring(@name, 2)}";</xsl:for-each>
}}
</xsl:template>
</xsl:stylesheet>
