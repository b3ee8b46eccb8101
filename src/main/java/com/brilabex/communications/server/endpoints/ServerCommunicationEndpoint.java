package com.brilabex.communications.server.endpoints;

import com.brilabex.communications.common.SecurityClaims;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;

/**
 * <p>
 * A server-side communication endpoint. In addition to the common endpoint behavior it carries the security claims
 * that apply to this endpoint.
 * </p>
 * 
 */
public abstract class ServerCommunicationEndpoint extends CommunicationEndpoint {
  
  /**
   * Security Claims for the behavior that this endpoint will perform
   */
  private SecurityClaims _securityClaims = null;
  
  /**
   * Constructor. Please see {@link CommunicationEndpoint#CommunicationEndpoint(Integer)} for more documentation information.
   * 
   * @param id Endpoint ID
   */
  public ServerCommunicationEndpoint(int id) {
    // An Integer argument is unboxed to reach this constructor, so a null ID throws
    // NullPointerException before the base constructor runs.
    super(Integer.valueOf(id));
  }
  

  @Override
  public boolean isClientEndpoint() {
    return false; // We are a server side endpoint
  }
  
  /**
   * Returns the endpoint security claims
   * 
   * @return the endpoint security claims
   */
  public SecurityClaims getEndpointSecurityClaims() {
    // Null until setEndpointSecurityClaims is called.
    return _securityClaims;
  }
  
  /**
   * Sets the endpoint security claims
   * 
   * @param endpointSecurityClaims the endpoint security claims
   */
  public void setEndpointSecurityClaims(SecurityClaims endpointSecurityClaims) {
    this._securityClaims = endpointSecurityClaims;
  }
}
