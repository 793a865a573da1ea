package PrilaTix;

class TagSectionB extends TaggedSection {
}
