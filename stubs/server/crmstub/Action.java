// Stand-in for the CRM server: one action the app posts to; its answer becomes the Result's data.
package crmstub;

/**
 * One server action: reads the call's fields and the store, and answers the data of a successful
 * Result, or throws a {@link Refusal}.
 */
public interface Action {

    Object answer(Call call) throws Refusal;
}
