/*
 * Tests scalar query functions through FunctionBase.evaluate. The checks cover numeric and string
 * arguments, values outside a function's domain, null arguments, and the number of arguments each
 * function takes. ConstantStringFunction is shown to ignore its arguments and to report the code
 * given to its constructor.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ScalarFunctionTest {

  @Test
  void acos() throws Exception {
    FunctionBase f = new AcosFunction();
    // The result for 0.5 is pi/3.
    assertEquals(1.0471975511965979, f.evaluate(new Object[] {0.5}));
    // A numeric string is converted before evaluation and gives the same result.
    assertEquals(1.0471975511965979, f.evaluate(new Object[] {"0.5"}));
    // An input of 2 lies outside acos's domain of -1 to 1, and the function returns null for it
    // rather than NaN.
    assertNull(f.evaluate(new Object[] {2}));
    // A null argument raises an error, whereas an out-of-range number does not.
    assertEquals("The parameter is not a valid value.",
        assertThrows(QueryException.class, () -> f.evaluate(new Object[] {null})).getMessage());
    // Passing the wrong number of arguments raises an error whose message gives the function name
    // and the expected count.
    assertEquals("The function ACOS takes 1 parameter(s).",
        assertThrows(QueryException.class, () -> f.evaluate(new Object[] {1, 2})).getMessage());
  }

  @Test
  void cosAndPi() throws Exception {
    assertEquals(1.0, new CosFunction().evaluate(new Object[] {0}));
    assertThrows(QueryException.class, () -> new CosFunction().evaluate(new Object[] {null}));
    assertEquals(Math.PI, new PiFunction().evaluate(new Object[0]));
    assertThrows(QueryException.class, () -> new PiFunction().evaluate(new Object[] {1}));
  }

  @Test
  void constant() throws Exception {
    FunctionBase f = new ConstantStringFunction(7, "v", 12);
    // The constant is returned whatever arguments are passed.
    assertEquals("v", f.evaluate(new Object[] {1, "x"}));
    assertEquals(7, f.getCode());
  }
}
