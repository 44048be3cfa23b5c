/*
 * The chat screen of client 2; the manifest runs it in that client's process, and
 * ClientState.getClientId counts it as client 2.
 */
package pl.calbevel.motc;

public class ChatActivityClient2 extends ChatActivity {
}
