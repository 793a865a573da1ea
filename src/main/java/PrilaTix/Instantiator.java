package PrilaTix;

/**
 * Makes objects of classes found by name.
 */
class Instantiator {
    static Object newInstance(Class cls) throws ReflectiveOperationException {
        return cls.getDeclaredConstructor().newInstance();
    }
}
