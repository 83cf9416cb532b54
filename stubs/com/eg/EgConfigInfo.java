// Stand-in for the eG agent's EgConfigInfo: the upgrade helper only creates it for a component.
package com.eg;

public class EgConfigInfo
  {

    public EgConfigInfo(String component)
      {
      }
  }
