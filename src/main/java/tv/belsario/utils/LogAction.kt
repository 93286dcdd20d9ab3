/*
 * Names logged events by pairing each constant with a short code string. toString returns that
 * code instead of the constant name, and tag delegates to toString, so both yield the same text;
 * for example, Connect gives "CNCT".
 */
package tv.belsario.utils

/**
* Class that captures a particular action or event for logging.
*/
enum class LogAction(private val action: String) : ILogAction {
    Init("INIT"),
    Start("START"),
    Stop("STOP"),
    Clear("CLEAR"),
    Connect("CNCT"),
    Disconnect("DCNT"),
    Reset("RST"),
    ConnectSuccess("CNCT-SUCS"),
    ConnectFailure("CNCT-FAIL"),
    OnDisconnection("ON-DCNT"),
    DisconnectFailure("DCNT-FAIL"),
    Reconnecting("RCNCT"),
    SkipReconnect("SKIP-RCNCT"),
    DupConnectRequest("DUP-CNCT"),
    ConnectionInProgress("CNT-IN-PR"),
    InvalidConnectSuccess("INV-CNT-S"),
    IgnoreDisconnection("IGNR-DCNT"),
    NotConnected("NOT-CNTD"),
    WSConnectSuccess("WS-CNT-S"),
    WSConnectFailure("WS-CNT-F"),
    WSOnDisconnection("WS-ON-DN"),
    WSReconnecting("WS-RCNCT"),
    Send("SEND"),
    Receive("RECV"),
    Drop("DROP"),
    DropSend("DROP-SEND"),
    DropReceive("DROP-RECV"),
    SendFail("SEND-FAIL"),
    RecoveryStart("RCVR-STRT"),
    RecoveryFail("RCVR-FAIL"),
    RecoverySave("RCVR-SAVE"),
    AddCommand("ADD-CMD"),
    CancelCommand("CNL-CMD"),
    ExecuteCommand("EXEC-CMD"),
    CommandSuccess("CMD-SUCS"),
    CommandFailure("CMD-FAIL"),
    CommandIgnore("CMD-IGNR"),
    NoCommand("NO-CMD"),
    CommandInProgress("CMD-IN-PRG"),
    CommandTimeout("CMD-T-OUT"),
    CommandTimeoutStarted("CM-T-O-ST"),
    CommandQueue("CMD-Q");

    /**
     * Tag and toString must stay in step, because tag reuses toString.
     */
    override fun tag(): String {
        return this.toString()
    }

    /**
     * This replaces the enum's default name output, so string templates print the short code, such
     * as "CMD-Q" for CommandQueue.
     */
    override fun toString(): String {
        return action
    }
}
