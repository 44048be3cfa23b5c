/*
 * The chat screen of client 4; the manifest runs it in that client's process, and
 * ClientState.getClientId counts it as client 4.
 */
package pl.calbevel.motc;

public class ChatActivityClient4 extends ChatActivity {
}
