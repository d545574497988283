<?xml version="1.0" encoding="UTF-8"?>
<!-- Makes got/Ids.xml (single-user form) from /Template/EMPTY.xml: the first free entity id of each
     type is the 2-digit type code, the layer level and a 5-digit counter, e.g. Table in app (4) 30400001. -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" indent="yes" encoding="UTF-8"/>
	<xsl:param name="Layer"/>
	<xsl:param name="LayerLevel" select="0"/>
	<xsl:template match="/">
		<Ids layer="{$Layer}">
			<xsl:for-each select="('Enum:10', 'DataType:20', 'Table:30', 'Form:40', 'MenuItem:50', 'Menu:60', 'Report:73', 'Class:80')">
				<Id type="{substring-before(., ':')}" next="{substring-after(., ':')}{$LayerLevel}00001"/>
			</xsl:for-each>
		</Ids>
	</xsl:template>
</xsl:stylesheet>
