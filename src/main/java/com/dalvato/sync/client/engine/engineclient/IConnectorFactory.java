package com.dalvato.sync.client.engine.engineclient;

import java.io.IOException;

/**
 * Interface for custom connector factory that is called when a non-standard type is
 * requested during sync.
 *
 */
public interface IConnectorFactory {

  /**
   * Call to create a custom {@link IDataConnector}.
   *
   * @param connectorType              Type of the connector to create
   * @param connectorAdditionalInfos   Custom infos (such as local database paths)
   *
   * @return The new specific {@link IDataConnector}
   *
   * @throws IOException If anything goes wrong
   */
  IDataConnector newConnector(final int connectorType, Object connectorAdditionalInfos) throws IOException;

}
