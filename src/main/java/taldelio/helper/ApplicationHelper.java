/*
 * Returns the first model in the array whose id equals the given id; when nothing matches it
 * returns a new empty ApiModel rather than null.
 */
package taldelio.helper;

import java.util.Objects;

import taldelio.model.ApiModel;

public class ApplicationHelper {

  public ApiModel getObjectById(ApiModel[] array, String id) {
    for(ApiModel object : array){
      if (Objects.equals(object.id, id)) {
        return object;
      }
    }
    return new ApiModel();
  }
}
