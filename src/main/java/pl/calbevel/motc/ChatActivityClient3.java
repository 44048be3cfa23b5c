/*
 * The chat screen of client 3; the manifest runs it in that client's process, and
 * ClientState.getClientId counts it as client 3.
 */
package pl.calbevel.motc;

public class ChatActivityClient3 extends ChatActivity {
}
