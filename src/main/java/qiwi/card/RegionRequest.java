/*
 * Asks the server for the delivery periods of one region and stores them on that region's delivery
 * options. The options sit in a vector that is created on first use. parseResponse first clears
 * every period, then copies each item's delivery_period onto every option whose cityId matches the
 * item's city attribute. Options the reply does not name keep a null period. The wizard shows
 * these objects by name as regions and reads the periods afterwards.
 */
package qiwi.card;

import app.payment.ApiRequest;
import app.payment.XmlCommand;
import util.XmlReader;

import java.util.Vector;

public final class RegionRequest implements XmlCommand {
  private int regionId;
  public final String name;
  private Vector items;
  
  public final Vector getItems() {
    if (items == null) {
      items = new Vector();
    }
    return (items);
  }

  public RegionRequest(int regionId, String name) {
    this.regionId = regionId;
    this.name = name;
  }
  
  public final boolean isAuthRequired() {
    return true;
  }

  public final int getRequestType() {
    return 1;
  }

  public final int getPriority() {
    return 0;
  }

  public final String getContentType() {
    return "xml";
  }

  public final String getCommandName() {
    return "qvc-get-regions";
  }

  public final void appendParameters(StringBuffer parameters) {
    // The key parameter is always "0" here, which matches the path on which the wizard sends this
    // request.
    parameters.append(ApiRequest.buildExtraTag("key", "0"));
    parameters.append(ApiRequest.buildExtraTag("region_id", String.valueOf(regionId)));
  }

  public final void clearDeliveries() {
    for (int i = 0; i < getItems().size(); i++) {
      ((DeliveryOption)getItems().elementAt(i)).deliveryPeriod = null;
    }
  }

  public final void parseResponse(XmlReader r) {
    clearDeliveries();
    
    while (r.getEventType() != XmlReader.END_TAG || !"response".equals(r.getName())) {
      if (r.getEventType() == XmlReader.START_TAG && "item".equals(r.getName())) {
        System.out.println(String.valueOf("item"));
        // A city that matches no option changes nothing; if two items name the same city, the
        // later period wins.
        int cityId = Integer.parseInt(r.getAttribute("city"));
        for (int i = 0; i < getItems().size(); i++) {
          System.out.println(String.valueOf(cityId) + " - " + r.getAttribute("delivery_period"));
          if (((DeliveryOption)getItems().elementAt(i)).cityId == cityId) {
            ((DeliveryOption)getItems().elementAt(i)).deliveryPeriod = r.getAttribute("delivery_period");
          }
        }
      }
      r.next();
    }
  }

  public final String getTargetUrl() {
    return null;
  }
}
