<?xml version="1.0" encoding="UTF-8"?>
<!-- Makes core/Application.java of a solution (run on /Template/EMPTY.xml). -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer" select="'app'"/>
	<xsl:param name="Solution"/>
	<xsl:template match="/">package <xsl:value-of select="$Solution"/>.layers.<xsl:value-of select="$Layer"/>.core;

public class Application
{
	public static final String SolutionName = "<xsl:value-of select="$Solution"/>";
}
</xsl:template>
</xsl:stylesheet>
