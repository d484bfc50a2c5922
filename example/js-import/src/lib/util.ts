export function helper(): string {
  return "help";
}

export const answer = 42;
