<?xml version="1.0" encoding="UTF-8"?>
<!-- Sums up an order: the number of its lines and their total. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<summary>
			<lines><xsl:value-of select="count(//order/line)"/></lines>
			<total><xsl:value-of select="sum(//order/line/@price)"/></total>
		</summary>
	</xsl:template>
</xsl:stylesheet>
