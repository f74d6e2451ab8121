/*
 * Holds settings and runtime figures of one running instance in a serializable bean that has no
 * logic of its own: just a getter and a setter per field. It overrides neither equals nor
 * hashCode, so two instances are equal only when they are the same object. Until a setter runs,
 * the Strings are null, the numbers 0 and the booleans false, and nothing here checks or relates
 * the values to one another.
 */
package de.ixnovo.Kai.pojo;

import java.io.Serializable;

/**
 * InstanceInfo enthält die wichtigsten Daten der Instanz.
 */
public class InstanceInfo implements Serializable {

    /**
     * databaseName, version, revision and the directory and connection Strings stay null when
     * their setters are never called, so readers must handle null.
     */
    private String databaseName;
    /**
     * Kept as an int while version and revision are Strings, so an unset dbVersion reads as 0, not
     * null.
     */
    private int dbVersion;
    private String version;
    private String revision;
    private String workingDirectory;
    private String profile;
    private String connection;
    private String charSetName;
    private String logDir;
    private String dumpDir;
    private String downloadDir;
    private String javaVersion;
    /**
     * The three memory figures are longs with no unit fixed in this class, and each is stored
     * independently, so nothing forces freeMemory to be at most totalMemory or maxMemory.
     */
    private long freeMemory;
    private long totalMemory;
    private long maxMemory;
    /**
     * The password settings use primitives, so a value of 0 cannot be told apart from a value that
     * was never set.
     */
    private boolean pwdStrong;
    private int pwdExpire;
    private int pwdMinLen;
    private int maxFaultLogin;
    /**
     * fotos and fotoMaxSize are set separately; nothing stops a positive size while fotos is
     * false.
     */
    private boolean fotos;
    private long fotoMaxSize;
    /**
     * The remaining booleans default to false until set.
     */
    private boolean hideTimes;
    private boolean mandantAdminDeletesInventar;
    private boolean inventurLoeschenMoeglich;
    /**
     * windowTitleExt stays null unless its setter is called, so concatenating it prints the text
     * null.
     */
    private String windowTitleExt;
    private boolean singleSignOn;
    private boolean jnlpEnabled;
    private boolean ldapEnabled;

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public String getCharSetName() {
        return charSetName;
    }

    public void setCharSetName(String charSetName) {
        this.charSetName = charSetName;
    }

    public String getLogDir() {
        return logDir;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public String getDumpDir() {
        return dumpDir;
    }

    public void setDumpDir(String dumpDir) {
        this.dumpDir = dumpDir;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    public void setDownloadDir(String downloadDir) {
        this.downloadDir = downloadDir;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    /**
     * Returns 0 when setDbVersion was never called.
     */
    public int getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(int dbVersion) {
        this.dbVersion = dbVersion;
    }

    /**
     * Returns whatever long the caller stored and does no conversion.
     */
    public long getFreeMemory() {
        return freeMemory;
    }

    public void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }

    public long getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory(long maxMemory) {
        this.maxMemory = maxMemory;
    }

    public boolean isPwdStrong() {
        return pwdStrong;
    }

    public void setPwdStrong(boolean pwdStrong) {
        this.pwdStrong = pwdStrong;
    }

    /**
     * Returns 0 both when the value was never set and when it was set to 0.
     */
    public int getPwdExpire() {
        return pwdExpire;
    }

    public void setPwdExpire(int pwdExpire) {
        this.pwdExpire = pwdExpire;
    }

    public int getPwdMinLen() {
        return pwdMinLen;
    }

    public void setPwdMinLen(int pwdMinLen) {
        this.pwdMinLen = pwdMinLen;
    }

    public int getMaxFaultLogin() {
        return maxFaultLogin;
    }

    public void setMaxFaultLogin(int maxFaultLogin) {
        this.maxFaultLogin = maxFaultLogin;
    }

    public boolean isFotos() {
        return fotos;
    }

    public void setFotos(boolean fotos) {
        this.fotos = fotos;
    }

    /**
     * Stored as given, with no check against fotos.
     */
    public long getFotoMaxSize() {
        return fotoMaxSize;
    }

    public void setFotoMaxSize(long fotoMaxSize) {
        this.fotoMaxSize = fotoMaxSize;
    }

    public boolean isHideTimes() {
        return hideTimes;
    }

    public void setHideTimes(boolean hideTimes) {
        this.hideTimes = hideTimes;
    }

    public boolean isMandantAdminDeletesInventar() {
        return mandantAdminDeletesInventar;
    }

    public void setMandantAdminDeletesInventar(boolean mandantAdminDeletesInventar) {
        this.mandantAdminDeletesInventar = mandantAdminDeletesInventar;
    }

    public boolean isInventurLoeschenMoeglich() {
        return inventurLoeschenMoeglich;
    }

    public void setInventurLoeschenMoeglich(boolean inventurLoeschenMoeglich) {
        this.inventurLoeschenMoeglich = inventurLoeschenMoeglich;
    }

    public String getWindowTitleExt() {
        return windowTitleExt;
    }

    public void setWindowTitleExt(String windowTitleExt) {
        this.windowTitleExt = windowTitleExt;
    }

    public boolean isSingleSignOn() {
        return singleSignOn;
    }

    public void setSingleSignOn(boolean singleSignOn) {
        this.singleSignOn = singleSignOn;
    }

    public boolean isJnlpEnabled() {
        return jnlpEnabled;
    }

    public void setJnlpEnabled(boolean jnlpEnabled) {
        this.jnlpEnabled = jnlpEnabled;
    }

    /**
     * Returns false by default; only setLdapEnabled changes it.
     */
    public boolean isLdapEnabled() {
        return ldapEnabled;
    }

    public void setLdapEnabled(boolean ldapEnabled) {
        this.ldapEnabled = ldapEnabled;
    }
}
