// Stand-in for androidx.databinding (databinding-runtime is not served): the component type the
// binding classes and mappers take. The project defines no binding adapters, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
