package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's AccountConfig: identity, registrar, credentials and the account's settings. */
public class AccountConfig
{
    private String idUri = "";
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountNatConfig natConfig = new AccountNatConfig();
    private final AccountVideoConfig videoConfig = new AccountVideoConfig();
    private final AccountPresConfig presConfig = new AccountPresConfig();
    private final AccountCallConfig callConfig = new AccountCallConfig();

    public String getIdUri() { return idUri; }
    public void setIdUri(String v) { idUri = v; }
    public AccountRegConfig getRegConfig() { return regConfig; }
    public AccountSipConfig getSipConfig() { return sipConfig; }
    public AccountNatConfig getNatConfig() { return natConfig; }
    public AccountVideoConfig getVideoConfig() { return videoConfig; }
    public AccountPresConfig getPresConfig() { return presConfig; }
    public AccountCallConfig getCallConfig() { return callConfig; }

    public void delete() {}
}
