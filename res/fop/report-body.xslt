<!-- One template per element the Report classes write, each a readable section: a heading and a table. -->

<!-- ReportDeviceInfo -->
<xsl:template match="device">
	<xsl:call-template name="heading"><xsl:with-param name="title">Device</xsl:with-param><xsl:with-param name="intro">Device name and hardware model.</xsl:with-param></xsl:call-template>
	<fo:table table-layout="fixed" width="100%"><fo:table-column column-width="40%"/><fo:table-column column-width="60%"/><fo:table-body>
		<xsl:call-template name="row"><xsl:with-param name="label">Name</xsl:with-param><xsl:with-param name="value" select="deviceName"/></xsl:call-template>
		<xsl:call-template name="row"><xsl:with-param name="label">Model</xsl:with-param><xsl:with-param name="value" select="deviceModel"/></xsl:call-template>
		<xsl:call-template name="row"><xsl:with-param name="label">iOS version</xsl:with-param><xsl:with-param name="value" select="iOSVersion"/></xsl:call-template>
	</fo:table-body></fo:table>
</xsl:template>

<!-- ReportBattery -->
<xsl:template match="battery">
	<xsl:call-template name="heading"><xsl:with-param name="title">Battery</xsl:with-param><xsl:with-param name="intro">Read from the battery's own chip.</xsl:with-param></xsl:call-template>
	<fo:table table-layout="fixed" width="100%"><fo:table-column column-width="40%"/><fo:table-column column-width="60%"/><fo:table-body>
		<xsl:call-template name="row"><xsl:with-param name="label">Charge cycles</xsl:with-param><xsl:with-param name="value" select="cycleCount"/></xsl:call-template>
		<xsl:call-template name="row"><xsl:with-param name="label">Design capacity (mAh)</xsl:with-param><xsl:with-param name="value" select="designCapacity"/></xsl:call-template>
		<xsl:call-template name="row"><xsl:with-param name="label">Capacity now (mAh)</xsl:with-param><xsl:with-param name="value" select="capacity"/></xsl:call-template>
		<xsl:call-template name="row"><xsl:with-param name="label">Health</xsl:with-param><xsl:with-param name="value" select="concat(format-number(health, '0.0'), ' %')"/></xsl:call-template>
	</fo:table-body></fo:table>
</xsl:template>

<!-- ReportDeviceSpace: the capacity, then the categories on the same page -->
<xsl:template match="space">
	<xsl:call-template name="heading"><xsl:with-param name="title">Disk space</xsl:with-param><xsl:with-param name="intro">Disk usage reported by the device.</xsl:with-param></xsl:call-template>
	<fo:table table-layout="fixed" width="100%"><fo:table-column column-width="40%"/><fo:table-column column-width="60%"/><fo:table-body>
		<xsl:call-template name="row"><xsl:with-param name="label">Advertised capacity</xsl:with-param><xsl:with-param name="value" select="AdvertisedCapacity"/></xsl:call-template>
		<xsl:call-template name="row"><xsl:with-param name="label">Total disk capacity</xsl:with-param><xsl:with-param name="value" select="TotalDiskCapacity"/></xsl:call-template>
		<xsl:call-template name="row"><xsl:with-param name="label">System</xsl:with-param><xsl:with-param name="value" select="TotalSystemCapacity"/></xsl:call-template>
		<xsl:call-template name="row"><xsl:with-param name="label">Data</xsl:with-param><xsl:with-param name="value" select="TotalDataCapacity"/></xsl:call-template>
	</fo:table-body></fo:table>
</xsl:template>

<xsl:template match="deviceSpace">
	<fo:block font-weight="bold" space-before="12pt" space-after="4pt">Space by category</fo:block>
	<xsl:choose><xsl:when test="size">
	<fo:table table-layout="fixed" width="100%"><fo:table-column column-width="8%"/><fo:table-column column-width="62%"/><fo:table-column column-width="30%"/><fo:table-body>
		<xsl:for-each select="size">
			<fo:table-row>
				<fo:table-cell padding="3pt"><fo:block background-color="{hex}">&#160;</fo:block></fo:table-cell>
				<xsl:call-template name="cell"><xsl:with-param name="value" select="name"/></xsl:call-template>
				<xsl:call-template name="cell"><xsl:with-param name="value" select="size"/></xsl:call-template>
			</fo:table-row>
		</xsl:for-each>
	</fo:table-body></fo:table>
	</xsl:when><xsl:otherwise><xsl:call-template name="none"/></xsl:otherwise></xsl:choose>
</xsl:template>

<!-- ReportUnusedApps -->
<xsl:template match="unusedApps">
	<xsl:call-template name="heading"><xsl:with-param name="title">Infrequently-used apps</xsl:with-param><xsl:with-param name="intro">When each app was last used, estimated from its files in the backup. Apps unused for a month are listed.</xsl:with-param></xsl:call-template>
	<xsl:choose><xsl:when test="unused">
	<fo:table table-layout="fixed" width="100%"><fo:table-column column-width="10%"/><fo:table-column column-width="25%"/><fo:table-column column-width="20%"/><fo:table-column column-width="15%"/><fo:table-column column-width="30%"/>
		<xsl:call-template name="header"><xsl:with-param name="names">|App|Last used|Size|Where</xsl:with-param></xsl:call-template>
		<fo:table-body>
		<xsl:for-each select="unused">
			<fo:table-row>
				<xsl:call-template name="image"><xsl:with-param name="src" select="icon"/></xsl:call-template>
				<xsl:call-template name="cell"><xsl:with-param name="value" select="name"/></xsl:call-template>
				<xsl:call-template name="cell"><xsl:with-param name="value" select="date"/></xsl:call-template>
				<xsl:call-template name="cell"><xsl:with-param name="value" select="size"/></xsl:call-template>
				<xsl:call-template name="cell"><xsl:with-param name="value" select="location"/></xsl:call-template>
			</fo:table-row>
		</xsl:for-each>
	</fo:table-body></fo:table>
	</xsl:when><xsl:otherwise><xsl:call-template name="none"/></xsl:otherwise></xsl:choose>
</xsl:template>

<!-- ReportApps -->
<xsl:template match="allApps">
	<xsl:call-template name="heading"><xsl:with-param name="title">Apps by size</xsl:with-param><xsl:with-param name="intro">The space each app takes: the app itself and its data.</xsl:with-param></xsl:call-template>
	<xsl:choose><xsl:when test="app">
	<fo:table table-layout="fixed" width="100%"><fo:table-column column-width="10%"/><fo:table-column column-width="22%"/><fo:table-column column-width="13%"/><fo:table-column column-width="13%"/><fo:table-column column-width="13%"/><fo:table-column column-width="29%"/>
		<xsl:call-template name="header"><xsl:with-param name="names">|App|Total|App|Data|Where</xsl:with-param></xsl:call-template>
		<fo:table-body>
		<xsl:for-each select="app">
			<fo:table-row>
				<xsl:call-template name="image"><xsl:with-param name="src" select="icon"/></xsl:call-template>
				<xsl:call-template name="cell"><xsl:with-param name="value" select="name"/></xsl:call-template>
				<xsl:call-template name="cell"><xsl:with-param name="value" select="total"/></xsl:call-template>
				<xsl:call-template name="cell"><xsl:with-param name="value" select="static"/></xsl:call-template>
				<xsl:call-template name="cell"><xsl:with-param name="value" select="dynamic"/></xsl:call-template>
				<xsl:call-template name="cell"><xsl:with-param name="value" select="location"/></xsl:call-template>
			</fo:table-row>
		</xsl:for-each>
	</fo:table-body></fo:table>
	</xsl:when><xsl:otherwise><xsl:call-template name="none"/></xsl:otherwise></xsl:choose>
</xsl:template>

<!-- ReportUninstalledAppData -->
<xsl:template match="notInstalledApps">
	<xsl:call-template name="heading"><xsl:with-param name="title">Data for apps not installed</xsl:with-param><xsl:with-param name="intro">Data kept for apps that are no longer on the device.</xsl:with-param></xsl:call-template>
	<xsl:choose><xsl:when test="appdata">
	<fo:table table-layout="fixed" width="100%"><fo:table-column column-width="70%"/><fo:table-column column-width="30%"/>
		<xsl:call-template name="header"><xsl:with-param name="names">App|Size</xsl:with-param></xsl:call-template>
		<fo:table-body>
		<xsl:for-each select="appdata">
			<fo:table-row>
				<xsl:call-template name="cell"><xsl:with-param name="value" select="bundleid"/></xsl:call-template>
				<xsl:call-template name="cell"><xsl:with-param name="value" select="size"/></xsl:call-template>
			</fo:table-row>
		</xsl:for-each>
	</fo:table-body></fo:table>
	</xsl:when><xsl:otherwise><xsl:call-template name="none"/></xsl:otherwise></xsl:choose>
</xsl:template>

<!-- ReportSMSOrphans -->
<xsl:template match="smsorphans">
	<xsl:call-template name="heading"><xsl:with-param name="title">Text message orphans</xsl:with-param><xsl:with-param name="intro">Message attachments deleted in the Messages app but still on the device.</xsl:with-param></xsl:call-template>
	<fo:table table-layout="fixed" width="100%"><fo:table-column column-width="15%"/><fo:table-column column-width="35%"/><fo:table-column column-width="15%"/><fo:table-column column-width="35%"/>
		<xsl:call-template name="header"><xsl:with-param name="names">|File|Size|Date</xsl:with-param></xsl:call-template>
		<fo:table-body>
		<xsl:for-each select="orphan">
			<fo:table-row>
				<xsl:call-template name="image"><xsl:with-param name="src" select="thumb"/></xsl:call-template>
				<xsl:call-template name="cell"><xsl:with-param name="value" select="name"/></xsl:call-template>
				<xsl:call-template name="cell"><xsl:with-param name="value" select="size"/></xsl:call-template>
				<xsl:call-template name="cell"><xsl:with-param name="value" select="date"/></xsl:call-template>
			</fo:table-row>
		</xsl:for-each>
	</fo:table-body></fo:table>
	<fo:block space-before="6pt" font-weight="bold">Total: <xsl:value-of select="totalsize"/></fo:block>
</xsl:template>

<!-- ReportDuplicates -->
<xsl:template match="duplicateMedia">
	<xsl:call-template name="heading"><xsl:with-param name="title">Duplicate large files</xsl:with-param><xsl:with-param name="intro">Files kept more than once. Deleting the extra copies frees their space.</xsl:with-param></xsl:call-template>
	<xsl:choose><xsl:when test="dupset">
	<fo:table table-layout="fixed" width="100%"><fo:table-column column-width="15%"/><fo:table-column column-width="15%"/><fo:table-column column-width="70%"/>
		<xsl:call-template name="header"><xsl:with-param name="names">|Size|Copies</xsl:with-param></xsl:call-template>
		<fo:table-body>
		<xsl:for-each select="dupset">
			<fo:table-row>
				<xsl:call-template name="image"><xsl:with-param name="src" select="thumb"/></xsl:call-template>
				<xsl:call-template name="cell"><xsl:with-param name="value" select="size"/></xsl:call-template>
				<fo:table-cell padding="3pt" border-bottom="0.5pt solid #cccccc"><xsl:for-each select="instance"><fo:block><xsl:value-of select="."/></fo:block></xsl:for-each></fo:table-cell>
			</fo:table-row>
		</xsl:for-each>
	</fo:table-body></fo:table>
	</xsl:when><xsl:otherwise><xsl:call-template name="none"/></xsl:otherwise></xsl:choose>
</xsl:template>

<!-- the document: opened here, its page sequence follows in report-section.fo, closed by PhoneReport -->
<xsl:template match="/">
<fo:root font-family="Helvetica" font-size="10pt">
<fo:layout-master-set>
	<fo:simple-page-master master-name="page" page-height="29.7cm" page-width="21cm" margin="1.5cm">
		<fo:region-body margin-top="1.2cm"/>
		<fo:region-before extent="1cm"/>
	</fo:simple-page-master>
</fo:layout-master-set>
