package zalderex.transfer.client.core;

/**
 * The host's own user interface, created by name by Conf.getTransferUI.
 */
public interface TransferUI {
}
