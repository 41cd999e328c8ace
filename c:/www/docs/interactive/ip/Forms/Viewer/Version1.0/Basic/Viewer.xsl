<?xml version="1.0" encoding="UTF-8"?>
<!-- SmartFormTask's viewer for a one-page form: each control of the form with its default value,
     which SmartFormTask takes from the whiteboard through the control's mapping. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<view>
			<xsl:for-each select="//SmartForm/Form/FormLayout/Controls/Control">
				<field name="{name}"><xsl:value-of select="defaultValue"/></field>
			</xsl:for-each>
		</view>
	</xsl:template>
</xsl:stylesheet>
