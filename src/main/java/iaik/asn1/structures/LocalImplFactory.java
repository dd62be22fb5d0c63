package iaik.asn1.structures;

import iaik.utils.Factory;
import iaik.utils.InternalErrorException;

/**
 * This class provides a factory for instantiating interface implementations.
 */
final class LocalImplFactory extends Factory {

  // constructor -------------------------------------------------------------

  /**
   * Create new LocalImplFactory. This is only for library intern use.
   */
  protected LocalImplFactory() {
  }

  // methods -----------------------------------------------------------------

  /**
   * This method instantiates an object of objectType.
   *
   * @param objectType Class of the object to create.
   * @return New instance of class objectType.
   */
  protected Object create(Class objectType) {
    try {
      return objectType.newInstance();
    } catch (InstantiationException ex) {
        throw new InternalErrorException("Error creating local implementation!", ex);
    } catch (IllegalAccessException ex) {
        throw new InternalErrorException("Error creating local implementation!", ex);
    }
  }



  /**
   * This method instantiates or reuses an object of objectType with the
   * given params by delegating to the superclass.
   *
   * @param objectType Class of the object to create.
   * @param parameters Additional parameters as an Object.
   * @param doNotReuse Flag passed on to the superclass.
   * @return New or reused instance of class objectType with the given params.
   * @exception InstantiationException If the object to create cannot
   * be instantiated correctly. */
  protected Object create(Class objectType, Object parameters, boolean doNotReuse)
    throws InstantiationException {

    return super.create(objectType, parameters, doNotReuse);
  }



  /**
   * Here you can register a specific class to use for an interface.
   *
   * @param interfazeType Interface represented by an interface.
   * @param parameters Additional parameters as an Object.
   * @param implementingClass Implementing class of the interface.
   */
  protected void register(Class interfazeType, Object parameters,
    Class implementingClass) {

      super.register(interfazeType, parameters, implementingClass);
    }

}
