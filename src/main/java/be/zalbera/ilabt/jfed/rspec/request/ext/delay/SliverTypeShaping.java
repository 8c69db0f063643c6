package be.zalbera.ilabt.jfed.rspec.request.ext.delay;

import java.util.ArrayList;
import java.util.List;

/** The sliver_type_shaping element of a delay node: its pipes. */
public class SliverTypeShaping {
    private final List<Pipe> pipe = new ArrayList<>();

    public List<Pipe> getPipe() {
        return pipe;
    }
}
