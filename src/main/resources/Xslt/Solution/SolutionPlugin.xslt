<?xml version="1.0" encoding="UTF-8"?>
<!-- Makes core/ApplicationPlugin.java of a solution plug-in (run on /Template/EMPTY.xml). -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="Layer" select="'plg'"/>
	<xsl:param name="SolutionPlugin"/>
	<xsl:template match="/">package <xsl:value-of select="$SolutionPlugin"/>.layers.<xsl:value-of select="$Layer"/>.core;

public class ApplicationPlugin
{
	public static final String SolutionPluginName = "<xsl:value-of select="$SolutionPlugin"/>";
}
</xsl:template>
</xsl:stylesheet>
